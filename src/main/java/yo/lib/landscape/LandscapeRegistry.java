/*
 * Keeps a fixed table that pairs each built-in landscape class with a JSON description, and turns
 * one table entry into a LandscapeInfo on request. createLandscapeInfo parses the entry's JSON,
 * copies its fields into a new LandscapeInfo, attaches the landscape class, and builds a local
 * folder path from the landscape id. pluginIds and isYowindowId let callers recognise the same
 * built-in ids without parsing any JSON.
 */
package yo.lib.landscape;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Log;
import rs.lib.util.ExceptionUtil;

import yo.lib.landscape.airport.AirportLandscape;
import yo.lib.landscape.americana.AmericanaLandscape;
import yo.lib.landscape.pagoda.PagodaLandscape;
import yo.lib.landscape.seaside.SeasideLandscape;
import yo.lib.landscape.town.TownLandscape;
import yo.lib.landscape.valley.ValleyLandscape;
import yo.lib.landscape.village.VillageLandscape;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.SkyLandscape;

public class LandscapeRegistry {
	/**
	 * Each JSON string uses unquoted keys and gives every number as a quoted string. The strings
	 * are parsed only in createLandscapeInfo, so a malformed entry shows up there as a logged
	 * warning and a null result, not at class load. Array order is the order the landscapes are
	 * declared here.
	 */
	public static final LandscapeEntry[] entries = new LandscapeEntry[]{
			new LandscapeEntry(VillageLandscape.class, "{name:\"Village\", type:\"plugin\", id:\"com.yowindow.village\",\n" +
					   "   width:\"960\", height:\"960\", horizonLevel:\"785\",\n" +
					   "	skyLevelRange: {min:\"-2000\", max:\"600\"},\n" +
					   "about:\"(C) Example Studio\nArt: Mark Tully\nProgramming: John Doe\"\n}"),
			
			new LandscapeEntry(TownLandscape.class, "{name: \"Town\", type: \"plugin\", id: \"com.yowindow.town\",\n" +
					   "   width: \"1200\", height: \"1200\", horizonLevel: \"852\",\n" +
					   "   hudConflictLevel : \"731\",\n" +
					   "   skyLevelRange : {min: \"-2000\", max: \"600\"},\n" +
					   "   about: \"(C) Example Studio\nArt: Jane Roe, Mark Tully, Peter Stone\nProgramming: John Doe\"\n}"),
			
			new LandscapeEntry(AmericanaLandscape.class, "{name: \"Americana\", type: \"plugin\", id: \"com.yowindow.americana\",\n" +
					   "   width: \"1200\", height: \"1200\", horizonLevel: \"815\",\n" +
					   "   hudConflictLevel : \"731\",\n" +
					   "   skyLevelRange : {min: \"-2000\", max: \"600\"},\n" +
					   "   about: \"(C) Example Studio\nArt: Art: Mary Brook, Paul K. Fenn\nProgramming: John Doe\"\n}"),
			
			new LandscapeEntry(ValleyLandscape.class, "{name: \"Valley\", type: \"plugin\", id: \"com.yowindow.valley\",\n" +
					   "   width: \"960\", height: \"960\", horizonLevel: \"750\",\n" +
					   "	skyLevelRange : {min: \"-1000\", max: \"600\"},\n" +
					   "	portraitXRange: {min:\"160\", max=\"800\"},\n" +
					   "   about: \"(C) Example Studio\nArt: Mark Tully, Sam Hill\nProgramming: John Doe\"\n}"),
			
			new LandscapeEntry(SeasideLandscape.class, "{name: \"Seaside\", type: \"plugin\", id: \"com.yowindow.seaside\",\n" +
					   "    width: \"960\", height: \"960\", horizonLevel: \"715\",\n" +
					   "    skyLevelRange : {min: \"-2000\", max: \"700\"},\n" +
					   "    about: \"(C) Example Studio\nArt: Sam Hill, Mark Tully\nProgramming: John Doe\"\n}"),
			
			new LandscapeEntry(AirportLandscape.class, "{name: \"Airport\", type: \"plugin\", id: \"com.yowindow.airport\",\n" +
					   "   width: \"960\", height: \"960\", horizonLevel: \"806\",\n" +
					   "   skyLevelRange : {min: \"0\", max: \"600\"},\n" +
					   "   about: \"(C) Example Studio\nArt: Jane Roe, Mark Tully\nProgramming: John Doe\"\n}"),
			
			new LandscapeEntry(PagodaLandscape.class, "{name: \"Pagoda\", type: \"plugin\", id: \"com.yowindow.oriental\",\n" +
					   "   width: \"960\", height: \"960\", horizonLevel: \"795\",\n" +
					   "   skyLevelRange : {min: \"0\", max: \"960\"},\n" +
					   "   about: \"(C) Example Studio\nArt: Jane Roe, Mark Tully\nProgramming: John Doe\"\n}"),
			
			new LandscapeEntry(SkyLandscape.class, "{name: \"Sky\", type: \"plugin\", id: \"com.yowindow.sky\",\n" +
					   "   width: \"1280\", height: \"1280\", horizonLevel: \"1060\",\n" +
					   "   skyLevelRange : {min: \"213\", max: \"1280\"},\n" +
					   "   about: \"(C) Example Studio\nArt: Mark Tully\nProgramming: John Doe\"\n}"),
	};
	
	/**
	 * Holds the same eight ids that appear in the entries' JSON, but in a different order, so an
	 * index into this array does not match the same index in entries.
	 */
	public static String[] pluginIds = new String[]{
			"com.yowindow.village",
			"com.yowindow.americana",
			"com.yowindow.valley",
			"com.yowindow.seaside",
			"com.yowindow.airport",
			"com.yowindow.oriental",
			"com.yowindow.town",
			"com.yowindow.sky",
	};
	
	/**
	 * True only when the shared prefix starts at index 0, and false for null. For example,
	 * "com.yowindow.sky" gives true, while "x.com.yowindow.sky" gives false because indexOf
	 * returns 2.
	 */
	public static boolean isYowindowId(String name) {
		if (name == null) return false;
		return name.indexOf("com.yowindow.") == 0;
	}
	
	/**
	 * Returns null, after logging the stack trace, when the entry's JSON fails to parse, so
	 * callers must check the result before using it. Otherwise it returns a new LandscapeInfo each
	 * call.
	 */
	public static LandscapeInfo createLandscapeInfo(String localFolder, LandscapeEntry entry) {
		LandscapeInfo info = new LandscapeInfo();
		JSONObject json = null;
		try {
			json = new JSONObject(entry.json);
		} catch (JSONException e) {
			Log.warning(ExceptionUtil.stackTraceToString(e));
			return null;
		} 
		info.readJson(json);
		info.setLandscapeClass(entry.landscapeClass);
		
		// the local folder name is the id without the "com.yowindow." prefix
		String path = localFolder + "/";
		String id = info.getId();
		// The prefix length is cut from the start of the id whenever the prefix is found. With
		// localFolder "/data" and id "com.yowindow.oriental", the path becomes "/data/oriental".
		// An id without the prefix is appended whole.
		int pos = id.indexOf("com.yowindow.");
		path += pos !=-1 ? id.substring("com.yowindow.".length()) : id;
		info.setLocalPath(path);
		
		return info;
		
	}
	
	/**
	 * Plain holder for one table row. Its fields are public and mutable and are read directly by
	 * createLandscapeInfo.
	 */
	public static class LandscapeEntry {
		public String json;
		public Class landscapeClass;
		
		public LandscapeEntry(Class landscapeClass, String json) {
			this.landscapeClass = landscapeClass;
			this.json = json;
		}
		
	}
}
