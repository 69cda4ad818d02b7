/**
 * Runnable that calls GameCanvas.tick about once per second while GameCanvas.running stays true.
 */
final class TickerTask implements Runnable
{

    public final void run()
    {
        while (GameCanvas.running) {
            GameCanvas.tick();
            try {
                Thread.sleep(1000L);
            }
            catch(Exception exception) { }
        }
    }

    TickerTask()
    {
    }
}
