package yo.lib.stage.model;

/**
 * What changed in the stage model since the last apply().
 */
public class YoStageModelDelta {
	/**
	 * When all is set, listeners need not look at the narrower flags such as light.
	 */
	public boolean all = false;
	public boolean light = false;
}
