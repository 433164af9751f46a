/*
 * Built-in landscape drawn from its folder's single placeholder land picture.
 */
package yo.lib.landscape.americana;

import yo.lib.landscape.PlaceholderLandscape;

public class AmericanaLandscape extends PlaceholderLandscape {
}
