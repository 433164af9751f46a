package yo.lib.animals.horse;

/**
 * The animals that walk over a landscape: the tracks (animations) of the horse and the cow, as
 * their atlases name them ("<track>_<frame>").
 */
public class Horse {
	/**
	 * nframes is how many "<track>_<frame>" pictures a track has, e.g. 12 for walk.
	 */
	public static final TrackInfo[] HORSE_TRACKS_INFO = new TrackInfo[] {
		new TrackInfo("walk", 12),
		new TrackInfo("turn", 8),
		new TrackInfo("graze", 10)
	};

	/**
	 * Same tracks and frame counts as the horse, looked up in the cow's atlas.
	 */
	public static final TrackInfo[] COW_TRACKS_INFO = new TrackInfo[] {
		new TrackInfo("walk", 12),
		new TrackInfo("turn", 8),
		new TrackInfo("graze", 10)
	};

	public static class TrackInfo {
		public final String name;
		public final int nframes;

		public TrackInfo(String name, int nframes) {
			this.name = name;
			this.nframes = nframes;
		}
	}
}
