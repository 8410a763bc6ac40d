// Stand-in for the SMS billing send (the phone's paid-message service, which
// cannot be had here). It always answers unpaid: PurchaseScreen.state = 2
// ("发送失败!请重试!"). Only a test's own call may set answerPaid, so that the
// paid path (PurchaseScreen.state = 3) can be tried.
public final class MessageScreen implements Runnable
{
    static boolean answerPaid = false;

    public MessageScreen() {
        new Thread(this).start();
    }

    public final void run() {
        try {
            Thread.sleep(500L);
        }
        catch (InterruptedException e) {
        }
        PurchaseScreen.state = answerPaid ? 3 : 2;
    }
}
