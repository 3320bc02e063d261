/* Stand-in host (the chat client cannot be had here): the base of an account's controllers, handing out the others. */
package org.telegram.messenger;

public class BaseController {
    protected final int currentAccount;
    private final MessagesController messagesController = new MessagesController();
    private final UserConfig userConfig = new UserConfig();

    public BaseController(int account) {
        currentAccount = account;
    }

    public FileLoader getFileLoader() {
        return FileLoader.getInstance(currentAccount);
    }

    public MediaDataController getMediaDataController() {
        return MediaDataController.getInstance(currentAccount);
    }

    public MessagesController getMessagesController() {
        return messagesController;
    }

    public UserConfig getUserConfig() {
        return userConfig;
    }

    public NotificationCenter getNotificationCenter() {
        return NotificationCenter.getInstance(currentAccount);
    }
}
