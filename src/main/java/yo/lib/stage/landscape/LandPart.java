/*
 * A landscape part that holds the pixel size, sky horizon level, sky level range, position and
 * scale of a land layer. doInit copies these from the landscape's LandscapeInfo, multiplied by the
 * landscape's vector scale. doAttach pushes the stored position and scale onto the display object.
 * Setters that affect layout only mark the part invalid, and a later apply runs layout once.
 * Display objects for keys come from seasonBook, which must be assigned before buildDobForKey is
 * called.
 */
package yo.lib.stage.landscape;

import rs.lib.FloatRange;
import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.Vector2;

import yo.lib.stage.landscape.parts.SpriteTreeSeasonBook;

public class LandPart extends LandscapePart {
    /**
     * A value of -1 means no size has been set yet.
     */
    protected int myWidth = -1;
    protected int myHeight = -1;
    protected int myFullHeight;
    protected float myScale = 1;
    /**
     * A value of -1 means unset; getSkyHorizonLevel then falls back to the height.
     */
    private int mySkyHorizonLevel = -1;
    private FloatRange mySkyLevelRange = null;
    private int myX;
    private int myY;
    public SpriteTreeSeasonBook seasonBook;
    private boolean myIsValid = true;

    public LandPart(String name) {
        super(name);
    }

	@Override
	protected void doInit() {
        super.doInit();
        // Info values are in source units; for example, a width of 1000 with a vector scale of 0.5
        // becomes 500.
        float vectorScale = this.getLandscape().getVectorScale();
        LandscapeInfo info = this.getLandscape().info;
        this.setSize((int)(info.getWidth() * vectorScale), (int)(info.getHeight() * vectorScale));
        this.setSkyHorizonLevel((int)(info.getHorizonLevel() * vectorScale));
        // The range is scaled only when the info defines one; otherwise it stays null.
        if (info.getSkyLevelRange() != null) this.setSkyLevelRange(new FloatRange(info.getSkyLevelRange().getMin() * vectorScale, info.getSkyLevelRange().getMax() * vectorScale));
	}

	@Override
	protected void doAttach() {
		super.doAttach();
        // Position and scale may have been set before a display object existed, so they are
        // applied here from the stored fields.
        DisplayObject dob = this.getDob();
		dob.setX(myX);
		dob.setY(myY);
		dob.setScaleX(myScale);
		dob.setScaleY(myScale);
    }

    final public void setSkyHorizonLevel(int value) {
        mySkyHorizonLevel = value;
        invalidate();
    }

    final public int getSkyHorizonLevel() {
        // Example: with a height of 400 and no horizon set, the horizon is 400, which is the
        // bottom edge.
        return mySkyHorizonLevel == -1 ? myHeight : mySkyHorizonLevel;
    }

    final public void setSkyLevelRange(FloatRange value) {
        mySkyLevelRange = value;
        invalidate();
    }

    final public FloatRange getSkyLevelRange() {
        return mySkyLevelRange;
    }

    /**
     * The value is stored even when there is no display object, so doAttach can apply it later.
     */
    public void setX(int value) {
		myX = value;
        DisplayObject dob = this.getDob();
        if (dob != null) {
            dob.setX(value);
        }
    }
	
	public void setY(int value) {
		myY = value;
        DisplayObject dob = this.getDob();
        if (dob != null) {
            dob.setY(value);
        }
    }

    final public void setSize(int w, int h) {
        myWidth = w;
        myHeight = h;
        invalidate();
    }

    final public int getWidth() {
        return myWidth;
    }

    final public int getHeight() {
        return myHeight;
    }

    public void setScale(float value) {
        // The display-object update is skipped when the scale is unchanged.
        if (myScale == value) {
            return;
        }
        myScale = value;
        DisplayObject dob = this.getDob();
        if (dob != null) {
            dob.setScaleX(value);
            dob.setScaleY(value);
        }
    }

    public float getScale() {
        return myScale;
    }

    /**
     * This only sets a flag; layout waits until apply is called.
     */
    public void invalidate() {
        myIsValid = false;
    }

    public void apply() {
        // Repeated apply calls without a new invalidate do nothing, so layout runs at most once
        // per batch of changes.
        if (myIsValid) {
            return;
        }
        myIsValid = true;
        layout();
    }

    @Override
    public DisplayObject buildDobForKey(String key) {
        return seasonBook.buildDobForKey(key);
    }

    public Vector2 projectShiftAtDistance(float distance) {
        // The part's current scale is passed so the shift matches how the part is drawn.
        return myLandscape.projectShiftAtDistance(distance, myScale);
    }

    public void setFullHeight(int value) {
        if (myFullHeight != value) {
            myFullHeight = value;
            invalidate();
        }
    }
}
