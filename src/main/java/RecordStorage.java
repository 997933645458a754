/*
 * Persists four integers, a first-run marker, the level, the score and the sound choice, each in
 * its own record store as decimal text. Every save appends a new record except overwriteLevel, and
 * every load walks the records from id 1 upward so the last one that parses wins. Loads keep their
 * result in a cached field, so an empty store or a failure returns the previous value, or 0 before
 * any success.
 */
import javax.microedition.rms.RecordStore;

public final class RecordStorage {

    public RecordStore levelStore = null;
    
    private RecordStore scoreStore = null;
    
    private RecordStore soundStore = null;
    
    private RecordStore gameStore = null;
    

    private int cachedScore;
    private int cachedLevel;
    private int cachedGame;
    private int cachedSound;

    public RecordStorage() {
        // Each store is opened in its own try, so one failure leaves only that field null; later
        // calls on it throw and are swallowed.
        try {
            gameStore = RecordStore.openRecordStore("CandyClash", true);
        } catch (Exception e) {
        }
        try {
            levelStore = RecordStore.openRecordStore("LEVEL", true);
        } catch (Exception e) {
        }
        try {
            scoreStore = RecordStore.openRecordStore("Score", true);
        } catch (Exception e) {
        }
        try {
            soundStore = RecordStore.openRecordStore("Sound", true);
        } catch (Exception e) {
        }
    }

    public final synchronized void saveGame(String value) {
        byte[] rec = value.getBytes();
        try {
            gameStore.addRecord(rec, 0, rec.length);
        } catch (Exception e) {
        }
    }

    public final int loadGame() {
        try {

            // The 5-byte buffer grows when a record is larger and is then reused. len limits the
            // parse to the bytes just read, so stale bytes from a longer earlier record are
            // ignored.
            byte[] rec = new byte[5];

            // Ids are read as 1, 2, 3 with no gaps. A deleted id or a record that is not a number
            // throws and ends the scan, keeping the value parsed from the records before it.
            for (int index = 1; index <= gameStore.getNumRecords(); index++) {
                if (gameStore.getRecordSize(index) > rec.length) {
                    rec = new byte[gameStore.getRecordSize(index)];
                }

                int len = gameStore.getRecord(index, rec, 0);

                cachedGame = Integer.parseInt(new String(rec, 0, len));
            }
        } catch (Exception e) {
        }

        return cachedGame;
    }
    
    public final synchronized void saveSound(String value) {
        byte[] rec = value.getBytes();
        try {
            soundStore.addRecord(rec, 0, rec.length);
        } catch (Exception e) {
        }
    }
    
    public final int loadSound() {
        try {

            byte[] rec = new byte[5];

            // Same scan as loadGame. Each saveSound appends a record, so after many toggles the
            // store holds one record per toggle and the last one decides.
            for (int index = 1; index <= soundStore.getNumRecords(); index++) {
                if (soundStore.getRecordSize(index) > rec.length) {
                    rec = new byte[soundStore.getRecordSize(index)];
                }

                int len = soundStore.getRecord(index, rec, 0);

                cachedSound = Integer.parseInt(new String(rec, 0, len));
            }
        } catch (Exception e) {
        }

        return cachedSound;
    }

    public final synchronized void saveLevel(String value) {
        byte[] rec = value.getBytes();
        try {
            levelStore.addRecord(rec, 0, rec.length);
        } catch (Exception e) {
        }
    }

    public final int loadLevel() {
        try {

            byte[] rec = new byte[5];

            for (int index = 1; index <= levelStore.getNumRecords(); index++) {
                if (levelStore.getRecordSize(index) > rec.length) {
                    rec = new byte[levelStore.getRecordSize(index)];
                }

                int len = levelStore.getRecord(index, rec, 0);

                cachedLevel = Integer.parseInt(new String(rec, 0, len));
            }
        } catch (Exception e) {
        }

        return cachedLevel;
    }

    /**
     * Replaces record id 1 in place instead of appending. If the store has no record 1 yet,
     * setRecord throws and the call does nothing.
     */
    public final void overwriteLevel(String value) {
        byte[] rec = value.getBytes();
        try {
            levelStore.setRecord(1, rec, 0, rec.length);
        } catch (Exception e) {
        }
    }

    public final synchronized void saveScore(String highScore) {
        byte[] rec = highScore.getBytes();
        try {
            scoreStore.addRecord(rec, 0, rec.length);
        } catch (Exception e) {
        }
    }

    public final int loadScore() {
        try {

            byte[] rec = new byte[5];

            // Same scan again. For records "0", "120" and "95" this returns 95, because the order
            // of ids decides, not the size of the value.
            for (int index = 1; index <= scoreStore.getNumRecords(); index++) {
                if (scoreStore.getRecordSize(index) > rec.length) {
                    rec = new byte[scoreStore.getRecordSize(index)];
                }

                int len = scoreStore.getRecord(index, rec, 0);

                cachedScore = Integer.parseInt(new String(rec, 0, len));
            }
        } catch (Exception e) {
        }

        return cachedScore;
    }
}
