/*
 * Lets a landscape reach the stage model through whatever hosts it.
 */
package yo.lib.stage.landscape;

import yo.lib.stage.model.YoStageModel;

public interface ILandscapeHost {
	YoStageModel getStageModel();
}
