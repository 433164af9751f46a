/*
 * Built-in landscape drawn from its folder's single placeholder land picture.
 */
package yo.lib.landscape.village;

import yo.lib.landscape.PlaceholderLandscape;

public class VillageLandscape extends PlaceholderLandscape {
}
