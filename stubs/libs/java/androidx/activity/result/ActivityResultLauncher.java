// Stand-in for androidx ActivityResultLauncher: starts a request whose result goes to a callback.
package androidx.activity.result;

public abstract class ActivityResultLauncher<I> {

    public abstract void launch(I input);
}
