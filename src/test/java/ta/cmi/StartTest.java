/*
 * Resolves the launcher activity through the package manager instead of naming it, builds and
 * prints it, then asserts that the intent it started targets LoginActivity and builds and prints
 * that activity too.
 */
package ta.cmi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the launcher does and prints the screen the user sees, then the one it leads to
 * (README: mvn -q test -Dtest=StartTest).
 */
public class StartTest extends PortalTest {

    @Test
    public void launcherWithoutLoginOpensLogin() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first match and throws if the package declares no launcher activity.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        // setup() runs create, start and resume, so an activity started during those steps is
        // already recorded by the shadow when it is read below.
        Activity list = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        show(list);

        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals("ta.cmi.activities.LoginActivity", next.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        show(login);
    }

    private static void show(Activity activity) {
        // Prints the simple class name and the quoted title, then the inherited texts helper's
        // output for the whole decor view.
        System.out.println("== " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"\n"
                + texts(activity.getWindow().getDecorView()));
    }
}
