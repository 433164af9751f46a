package yo.lib.model.weather.model;

import yo.lib.model.yodata.YoNumber;

/**
 * Sea level pressure in mbar; error is set when the station could not give it.
 */
public class Pressure extends YoNumber {
}
