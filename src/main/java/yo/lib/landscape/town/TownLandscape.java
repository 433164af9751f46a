/*
 * Built-in landscape drawn from its folder's single placeholder land picture.
 */
package yo.lib.landscape.town;

import yo.lib.landscape.PlaceholderLandscape;

public class TownLandscape extends PlaceholderLandscape {
}
