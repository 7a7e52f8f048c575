/**
 * Maps game events to seven sound channels held by SoundPlayerHolder, loading each with the two
 * values in its channelTable row. Each play method takes a command: 0 loads its channel, 1 plays
 * it, 2 unloads it, and other values do nothing. Playing stops all sound first and is skipped
 * while both musicEnabled and sfxEnabled are false; the win and lose tunes stop all sound even
 * then.
 */
public final class SoundManager {

    public boolean musicEnabled;
    public boolean sfxEnabled;

    private SoundPlayerHolder player;

    private static int[][] channelTable = {
        {0xa400, 0xffffffff},
        {0xb800, 0x1},
        {0xbc00, 0x1},
        {0xbc01, 0x1},
        {0xa401, 0xffffffff},
        {0xa402, 0xffffffff},
        {0xa403, 0xffffffff},
    };


    public SoundManager(BaseScreen displayable) {
        musicEnabled = false;
        sfxEnabled = false;
        player = new SoundPlayerHolder(displayable);
    }

    private void createPlayer() {
        // 7 matches the number of channelTable rows.
        player.createPlayer(7);
    }

    public final void reset() {
        createPlayer();
        // After creating the player, loads the menu music on channel 0 ready to play.
        playMenuMusic(0);
    }

    public final void playLevelMusic(int cmd, int lvl) {
        switch (cmd) {
            case 0:
                // Levels cycle through channels 4 to 6, e.g. level 7 uses 4 + 7 % 3 = 5.
                loadSound(4 + lvl % 3);
                return;

            case 1:
                playSound(4 + lvl % 3);
                return;

            case 2:
                unloadSound(4 + lvl % 3);
                break;
        }
    }

    public final void playMenuMusic(int cmd) {
        switch (cmd) {
            case 0:
                loadSound(0);
                return;

            case 1:
                playSound(0);
                return;

            case 2:
                unloadSound(0);
                break;
        }
    }

    public final void playJingle(int cmd) {
        switch (cmd) {
            case 0:
                loadSound(1);
                return;

            case 1:
                playSound(1);
                return;

            case 2:
                unloadSound(1);
                break;
        }
    }

    public final void playWinTune(int cmd) {
        switch (cmd) {
            case 0:
                loadSound(3);
                return;

            case 1:
                stopAll();
                playSound(3);
                return;

            case 2:
                unloadSound(3);
                break;
        }
    }

    public final void playLoseTune(int cmd) {
        switch (cmd) {
            case 0:
                loadSound(2);
                return;

            case 1:
                stopAll();
                playSound(2);
                return;

            case 2:
                unloadSound(2);
                break;
        }
    }

    private void loadSound(int chan) {
        player.load(chan, channelTable[chan][0], channelTable[chan][1]);
    }

    private void playSound(int chan) {
        // Either flag enables every channel, music and jingles alike.
        if (!musicEnabled && !sfxEnabled) {
            return;
        } else {
            player.stopAll();
            player.play(chan);
            return;
        }
    }

    public final void stopAll() {
        player.stopAll();
    }

    private void unloadSound(int chan) {
        player.unload(chan);
    }
}
