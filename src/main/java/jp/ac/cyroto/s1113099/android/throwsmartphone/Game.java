/*
 * Turns accelerometer readings into a throw measurement. startGame registers this object at the
 * fastest sensor rate. From then on, each reading's clipped magnitude does one of three things: it
 * raises the peak throw power, a near-zero reading marks takeoff, and the next reading above that
 * threshold marks landing. On landing the game stops itself and reports flight time, height and
 * power once to the listener passed to startGame. The running flag and startTime, where 0 means
 * not airborne yet, are the state shared by the start, end and sensor callbacks.
 */
package jp.ac.cyroto.s1113099.android.throwsmartphone;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class Game implements SensorEventListener {
	private SensorManager sm;
	private Sensor accelSensor;
	private Context context;
	private OnFinishListener listener;
	private boolean running;
	private long startTime;
	private float throwPower;
	/** 加速度の上限 */
	static final float ACCEL_CLIP = 19.5f;
	/** 投てき強さの基準となる加速度 */
	static final float THROW_ACCEL = 9.5f;
	/** スロー終了時の加速度 */
	static final float FLIGHT_ACCEL = 1.2f;
	/** 高さの補正係数 */
	static final float FIX_HEIGHT = 1.2f;
	public interface OnFinishListener{
		void onFinish(float flightDuration, float flightHeight, float throwPower);
	}
	public Game(Context context) throws SensorNotFoundException{
		this.context = context;
		sm = (SensorManager)this.context.getSystemService(Context.SENSOR_SERVICE);
		running = false;
		accelSensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if(accelSensor == null)	throw new SensorNotFoundException();
	}
	public boolean isRunning(){
		return running;
	}
	public void startGame(OnFinishListener listener){
		if(!running){
			running = true;
			this.listener = listener;
			throwPower = 0;
			startTime = 0;
			sm.registerListener(this, accelSensor, SensorManager.SENSOR_DELAY_FASTEST);
		}
	}
	public void endGame(){
		if(running){
			running = false;
			sm.unregisterListener(this);
			startTime = 0;
		}
	}
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	@Override
	public void onSensorChanged(SensorEvent event) {
		if(running){
			final float accel = Math.min(
					(float) Math.sqrt(event.values[0]*event.values[0] + event.values[1]*event.values[1] + event.values[2]*event.values[2]),
					ACCEL_CLIP);
			// A zero startTime means the phone is still in the hand; a reading below FLIGHT_ACCEL
			// gives a negative difference, so it never counts as a new peak.
			if(startTime == 0){
				if(accel - THROW_ACCEL > throwPower){	// 投げる時の加速度が一番大きい値を投てき強さとする
					throwPower = accel - THROW_ACCEL;
				}else if(accel < FLIGHT_ACCEL){
					// 投てき時の加速度より一定以下になった時にタイマーを置くとの想定
					startTime = event.timestamp;
				}
			}else{	// 滞空中
				if(accel > FLIGHT_ACCEL){
					// Timestamps are nanoseconds, so duration is in milliseconds. Height is g·t²/8
					// for a rise and fall lasting t seconds, scaled by FIX_HEIGHT; for example,
					// 1000 ms gives 9.8·1.2/8 ≈ 1.47 m.
					final float duration = (event.timestamp-startTime) / 1000000f;
					final float height = duration * duration * 9.8f * FIX_HEIGHT / 8000000f;
					// Stopping before notifying means isRunning is already false inside onFinish,
					// and later readings are ignored.
					endGame();
					listener.onFinish(duration, height, throwPower);
				}
			}
		}
	}
}
