package jp.co.quavirel.cameraaccessplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The README's start command (not part of the test run): launches MainActivity under Robolectric
 * and prints what its first screen shows. With -Dagree=true the agreement's own Agree button is
 * pressed, and the watching-mode choice is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Builds the activity that MainActivity started for a result from the intent recorded by
		// Robolectric, so it gets the same extras.
		SelectingWatchingModeActivity choice = Robolectric.buildActivity(SelectingWatchingModeActivity.class,
				shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		System.out.println("== " + main.getString(R.string.app_name) + ": " + choice.getClass().getSimpleName());
		// getLatestDialog gives the most recently shown dialog, or null when none was shown.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("[dialog] " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
			System.out.println("[" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "] ["
					+ dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]");
			// Boolean.getBoolean reads the system property "agree". Without it the run stops after
			// printing the dialog.
			if (!Boolean.getBoolean("agree")) {
				return;
			}
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			System.out.println("(Agree pressed)");
		}
		print(choice.findViewById(android.R.id.content), "");
	}

	private static void print(View view, String indent) {
		// A view that is not VISIBLE is skipped along with all of its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Only positive ids at or above 0x7f000000, the app's own resource ids, are printed by
		// entry name. Framework ids such as android.R.id.content and generated ids print no name.
		String name = view.getId() > 0 && view.getId() < 0x7f000000 ? "" : view.getId() > 0
				? view.getResources().getResourceEntryName(view.getId()) : "";
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		String desc = view.getContentDescription() != null ? " (" + view.getContentDescription() + ")" : "";
		System.out.println(indent + view.getClass().getSimpleName() + (name.isEmpty() ? "" : " #" + name) + text + desc);
		if (view instanceof ViewGroup) {
			// Each nesting level adds two spaces of indent.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
