// Stand-in for the kankan wheel widget's change listener (the library is not served by a Maven
// registry).
package kankan.wheel.widget;

public interface OnWheelChangedListener {

	/** Called on every change of the wheel's current item. */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
