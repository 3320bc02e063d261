/* Stand-in host (the chat client cannot be had here): a screen of the app, with its title bar and theme. */
package org.telegram.ui.ActionBar;

public class BaseFragment {
    public ActionBar actionBar;
    public Theme.ResourcesProvider resourceProvider;
}
