package greendroid.app;

/**
 * Stand-in for GreenDroid's GDApplication (the library is not served): a plain Application.
 */
public class GDApplication extends android.app.Application {
}
