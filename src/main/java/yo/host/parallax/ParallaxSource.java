package yo.host.parallax;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import rs.lib.event.EventDispatcher;
import rs.lib.graphics.Point;

/**
 * Device rotation (radians about x and y) that the landscape follows with parallax; onChange
 * tells when it changes. The rotation sensor is read between start and stop.
 */
public class ParallaxSource implements SensorEventListener {
	public EventDispatcher onChange = new EventDispatcher();
	private final Point myRotation = new Point();
	private final SensorManager mySensorManager;
	private final float[] myMatrix = new float[9];
	private final float[] myOrientation = new float[3];

	public ParallaxSource(Context context) {
		mySensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public void start() {
		// If the device has no rotation vector sensor, no events arrive and the rotation stays 0.
		mySensorManager.registerListener(this, mySensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME);
	}

	public void stop() {
		// Unregisters this listener from every sensor.
		mySensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// The rotation vector is turned into a 3x3 matrix, which getOrientation needs.
		SensorManager.getRotationMatrixFromVector(myMatrix, event.values);
		// azimuth, pitch (about x), roll (about y)
		SensorManager.getOrientation(myMatrix, myOrientation);
		// Radians; azimuth is dropped, so turning on the spot does not move the landscape.
		myRotation.x = myOrientation[1];
		myRotation.y = myOrientation[2];
		// Dispatched on every sensor event, even when the angles did not change.
		onChange.dispatch(null);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public Point getRotation() {
		// The live point, overwritten on each sensor event; copy it to keep a value.
		return myRotation;
	}
}
