/*
 * Checks that the package's launcher entry opens BTLauncher and that its screen shows the how-to
 * headline.
 */
package de.calvetec.widget;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BTLauncherTest {

	@Test
	public void launcherShowsHowToAddTheWidget() {
		// The launch intent is resolved from the installed package, so this also checks that
		// BTLauncher is the entry the launcher starts.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("de.calvetec.widget");
		assertEquals(BTLauncher.class.getName(), launch.getComponent().getClassName());
		BTLauncher launcher = (BTLauncher) Robolectric.buildActivity(BTLauncher.class, launch)
				.setup().get();
		ViewGroup content = (ViewGroup) launcher.findViewById(android.R.id.content);
		// The headline sits in the second child of the first layout inside the content root.
		ViewGroup lines = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		assertEquals(launcher.getString(R.string.howToHeadline),
				((TextView) lines.getChildAt(1)).getText().toString());
	}
}
