/*
 * Built-in landscape drawn from its folder's single placeholder land picture.
 */
package yo.lib.landscape.valley;

import yo.lib.landscape.PlaceholderLandscape;

public class ValleyLandscape extends PlaceholderLandscape {
}
