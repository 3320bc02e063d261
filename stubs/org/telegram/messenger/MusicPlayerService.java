/* Stand-in host (the chat client cannot be had here): the playback service behind the media notification. */
package org.telegram.messenger;

public class MusicPlayerService {
}
