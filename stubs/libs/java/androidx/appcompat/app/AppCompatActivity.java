// Stand-in for androidx AppCompatActivity: a plain Activity (the real one needs Gradle-generated resources).
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
