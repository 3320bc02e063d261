/* Stand-in host (the chat client cannot be had here): the floating round-video window, which the module only looks up. */
package org.telegram.ui.Components;

public class PipRoundVideoView {
}
