/*
 * Built-in landscape drawn from its folder's single placeholder land picture.
 */
package yo.lib.landscape.airport;

import yo.lib.landscape.PlaceholderLandscape;

public class AirportLandscape extends PlaceholderLandscape {
}
