/* Stand-in host (the chat client cannot be had here): plain class under the readable name the module looks up. */
package org.telegram.messenger;

public class AndroidUtilities {
}
