/*
 * Built-in landscape drawn from its folder's single placeholder land picture.
 */
package yo.lib.landscape.seaside;

import yo.lib.landscape.PlaceholderLandscape;

public class SeasideLandscape extends PlaceholderLandscape {
}
