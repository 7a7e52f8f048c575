/**
 * Holds one run's score, energy, armour and lives, and keeps a high-score table as a '#'-separated
 * string in slot 0 of game.savedGames. checkHighScore parses that string through loadScores into
 * the parallel names and scores arrays. It then sets game state 13 for name entry, or 2 otherwise.
 * recordScore later ranks currentScore against those same arrays and rewrites the string through
 * insertEntry, while saveGame writes the run to slot 1.
 */
public final class HighScoreTable implements TextTables, LevelTable {
    public String playerName = "";
    public int pendingBonus = 0;
    public int currentScore = 0;
    public int totalScore = 0;
    public int savedEnergy = 0;
    public int savedScore = 0;
    public boolean saved = false;
    public String[] names;
    public int energy = 0;
    public int armour = 0;
    public int lives = 0;
    public int[] scores;
    public GameCore game;

    public HighScoreTable(GameCore game) {
        this.game = game;
    }

    // Parses "#name,score#name,score#..." into names and scores.
    public final void loadScores(String s) {
        int i = 0;
        int count = 0;
        int length = s.length();
        // Strings of length 0 or 1 leave names and scores as they were from any earlier call.
        if (length > 1) {
            // Counts '#' from index 1 onward, so the leading '#' is skipped and each later '#'
            // closes one entry: "#ann,50#bob,40#" gives 2.
            for (int i2 = 1; i2 < length; i2++) {
                if (s.charAt(i2) == '#') {
                    count++;
                }
            }
            names = new String[count];
            scores = new int[count];
            String entry = "";
            i = 1;
            int entryIndex = 0;
            while (i < length) {
                char ch;
                if ((ch = s.charAt(i)) == ',' || ch == '#') {
                    if (ch == ',') {
                        names[entryIndex] = entry;
                        entry = "";
                        i++;
                    } else if (ch == '#') {
                        // A '#' ends the score text, which BaseScreen.parseInt converts with 0 as
                        // its second argument, and moves on to the next slot.
                        scores[entryIndex] = BaseScreen.parseInt(entry, 0);
                        entry = "";
                        i++;
                        entryIndex++;
                    }
                } else {
                    entry = new StringBuffer(String.valueOf(entry)).append(ch).toString();
                    i++;
                }
            }
        }
    }

    public final void checkHighScore() {
        String data;
        // A stored value of "NULL" means no table exists yet; then any positive score leads to
        // name entry when game.askEnterName is set.
        if ((data = game.savedGames.readSlot(0)).equals("NULL")) {
            if (game.askEnterName && currentScore > 0) {
                game.gameView.textEntry.reset();
                game.currentState = 13;
            } else {
                game.currentState = 2;
            }
            game.setSoftKeys();
            game.resetInput();
        } else {
            loadScores(data);
            // A score qualifies if it is positive and either beats the last entry or the table
            // holds fewer than 10 entries; e.g. scores {90,70} let 5 in because only two entries
            // exist.
            if (currentScore > 0 && (scores[scores.length - 1] < currentScore || scores.length < 10)) {
                if (game.askEnterName) {
                    game.gameView.textEntry.reset();
                    game.currentState = 13;
                } else {
                    game.currentState = 2;
                }
                game.setSoftKeys();
                game.resetInput();
            } else {
                game.currentState = 2;
                game.setSoftKeys();
                game.resetInput();
            }
        }
    }

    public final void applyPending() {
        currentScore = pendingBonus;
    }

    /**
     * Adds one bonusSteps entry, chosen by armour, to totalScore: 100 uses index 3, 76–99 index 2,
     * 26–75 index 1, and any other nonzero value index 0. For example, armour 80 adds
     * bonusSteps[2]. applyPending then copies the result into currentScore.
     */
    public final void addBonus() {
        int i = 0;
        if (armour != 0) {
            if (armour == 100) {
                i = 3;
            } else if (armour > 75) {
                i = 2;
            } else if (armour > 25) {
                i = 1;
            } else if (armour > 0) {
                i = 0;
            }
            totalScore += TextTables.bonusSteps[i];
        }
        pendingBonus = totalScore;
    }

    /**
     * Returns one past the index of the first stored score below currentScore, a 1-based slot, or
     * scores.length if none is lower. For example, scores {50,40,30} give 1 for 60 and 3 for 35 or
     * 20. It uses the arrays from the last loadScores call, not the freshly read data.
     */
    private int findInsertIndex() {
        int i;
        for (i = 0; i < scores.length; i++) {
            if (scores[i] < currentScore) {
                i++;
                break;
            }
        }
        return i;
    }

    public final void recordScore() {
        playerName = game.gameView.textEntry.text.toString();
        String data;
        if ((data = game.savedGames.readSlot(0)).equals("NULL")) {
            String entry = new StringBuffer("#").append(playerName).append(",").append(currentScore).append("#").toString();
            game.savedGames.writeSlot(0, entry);
        } else {
            int position = findInsertIndex();
            if (position <= 10) {
                String entry = insertEntry(data, playerName, currentScore, position);
                game.savedGames.writeSlot(0, entry);
            }
        }
        // While saved is false and game.savedLevel is below 11, recording sets saved and clears
        // pendingBonus; saveGame writes saved as 1 or 0.
        if (!saved && game.savedLevel < 11) {
            saved = true;
            pendingBonus = 0;
        }
    }

    public final void saveGame() {
        // Slot 1 holds five comma-separated fields: level, score, energy, lives, and the saved
        // flag.
        String data = new StringBuffer().append(game.savedLevel).append(",").append(currentScore).append(",").append(energy).append(",").append(lives).append(",").append(saved ? 1 : 0).toString();
        game.savedGames.writeSlot(1, data);
        GameCore.log(new StringBuffer("Write RMS_SLOT_GAME_INSTANCE::").append(game.currentState).toString());
        game.infoPanel.hasSavedData = true;
        savedEnergy = energy;
        savedScore = currentScore;
    }

    private String insertEntry(String data, String name, int score, int position) {
        // When the score beats the last entry, entries from the 1-based position downward shift
        // one place and the last one falls off. For example, {50,40,30} with 45 at position 2
        // becomes {50,45,40}. The whole string is then rebuilt from the arrays.
        if (score > scores[scores.length - 1]) {
            String droppedName = names[names.length - 1];
            int droppedScore = scores[names.length - 1];
            for (int i = names.length - 1; i >= position; i--) {
                names[i] = names[i - 1];
                scores[i] = scores[i - 1];
            }
            names[position - 1] = name;
            scores[position - 1] = score;
            data = "#";
            for (int i = 0; i < names.length; i++) {
                data = new StringBuffer(String.valueOf(data)).append(names[i]).append(",").append(scores[i]).append("#").toString();
            }
            // With fewer than 10 entries the dropped entry is appended again, so the table grows
            // by one instead of losing it.
            if (names.length < 10) {
                data = new StringBuffer(String.valueOf(data)).append(droppedName).append(",").append(droppedScore).append("#").toString();
            }
        } else if (position <= 10) {
            // A score not above the last entry is appended to the end of the existing string
            // unchanged.
            data = new StringBuffer(String.valueOf(data)).append(name).append(",").append(score).append("#").toString();
        }
        return data;
    }
}
