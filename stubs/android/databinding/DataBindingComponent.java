/*
 * Stand-in for the data binding runtime (com.android.databinding:library), which no registry here
 * serves. The app binds no adapters of its own, so the component has no members.
 */
package android.databinding;

public interface DataBindingComponent {
}
