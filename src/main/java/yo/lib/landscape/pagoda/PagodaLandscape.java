/*
 * Built-in landscape drawn from its folder's single placeholder land picture.
 */
package yo.lib.landscape.pagoda;

import yo.lib.landscape.PlaceholderLandscape;

public class PagodaLandscape extends PlaceholderLandscape {
}
