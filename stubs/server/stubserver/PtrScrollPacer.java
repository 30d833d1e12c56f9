// Frame pacing for the pull-to-refresh library under Robolectric (not part of the app): the library's PtrFrameLayout
// moves its header back and forth with a Scroller that posts itself again until its time is up. On a phone the clock
// runs between two posts; Robolectric's main looper runs everything due without moving its clock, so such a scroll
// would never end. This shadow lets the library's step run as it is and puts its next step a frame (16 ms) later, so
// the scroll goes on as the device's clock runs. It is set in robolectric.properties, with the library's package
// instrumented.
package stubserver;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(className = PtrScrollPacer.SCROLL_CHECKER, isInAndroidSdk = false)
public class PtrScrollPacer {

	static final String SCROLL_CHECKER = "in.srain.cube.views.ptr.PtrFrameLayout$ScrollChecker";
	private static final long FRAME_MS = 16;

	@RealObject
	private Runnable checker;

	@Implementation
	protected void run() {
		ScrollChecker real = reflector(ScrollChecker.class, checker);
		real.run();
		if (real.getRunning()) {
			View frame = real.getFrame();
			frame.removeCallbacks(checker);
			frame.postDelayed(checker, FRAME_MS);
		}
	}

	@ForType(className = SCROLL_CHECKER)
	interface ScrollChecker {
		@Direct
		void run();

		@Accessor("mIsRunning")
		boolean getRunning();

		@Accessor("this$0")
		View getFrame();
	}
}
