public final class InputMapper {

    public boolean musicEnabled;
    public boolean sfxEnabled;

    private ScreenController player;

    private static int[][] channelTable = {
        {0xa400, 0xffffffff},
        {0xb800, 0x1},
        {0xbc00, 0x1},
        {0xbc01, 0x1},
        {0xa401, 0xffffffff},
        {0xa402, 0xffffffff},
        {0xa403, 0xffffffff},
    };


    public InputMapper(BaseScreen displayable) {
        musicEnabled = false;
        sfxEnabled = false;
        player = new ScreenController(displayable);
    }

    private void silence() {
        player.createScreen(7);
    }

    public final void reset() {
        silence();
        playDefault(0);
    }

    public final void playRandomVariant(int cmd, int lvl) {
        switch (cmd) {
            case 0:
                startChannel(4 + lvl % 3);
                return;

            case 1:
                restartChannel(4 + lvl % 3);
                return;

            case 2:
                queueChannel(4 + lvl % 3);
                break;
        }
    }

    public final void playDefault(int cmd) {
        switch (cmd) {
            case 0:
                startChannel(0);
                return;

            case 1:
                restartChannel(0);
                return;

            case 2:
                queueChannel(0);
                break;
        }
    }

    public final void playAlternate(int cmd) {
        switch (cmd) {
            case 0:
                startChannel(1);
                return;

            case 1:
                restartChannel(1);
                return;

            case 2:
                queueChannel(1);
                break;
        }
    }

    public final void playCue(int cmd) {
        switch (cmd) {
            case 0:
                startChannel(3);
                return;

            case 1:
                stopAll();
                restartChannel(3);
                return;

            case 2:
                queueChannel(3);
                break;
        }
    }

    public final void playCueAlt(int cmd) {
        switch (cmd) {
            case 0:
                startChannel(2);
                return;

            case 1:
                stopAll();
                restartChannel(2);
                return;

            case 2:
                queueChannel(2);
                break;
        }
    }

    private void startChannel(int chan) {
        player.updateScreen(chan, channelTable[chan][0], channelTable[chan][1]);
    }

    private void restartChannel(int chan) {
        if (!musicEnabled && !sfxEnabled) {
            return;
        } else {
            player.refresh();
            player.sendKey(chan);
            return;
        }
    }

    public final void stopAll() {
        player.refresh();
    }

    private void queueChannel(int chan) {
        player.switchScreen(chan);
    }
}
