/*
 * Keeps the player's settings and progress in one flat record of record store "MET_NURT_RMS" and
 * converts between that record and the public fields. The constructor calls load(), which gets
 * record 1 and decodes it field by field; save() encodes the fields in the same order into the
 * same buffer and replaces the store. Reads and writes share one byte buffer and one cursor,
 * readPos. If no record can be read, defaults are set and saved first. A full record is 120 bytes:
 * ten flags, eighteen ints, six int-and-flag pairs, three int pairs and a closing int.
 */
package log;

import javax.microedition.rms.RecordStore;

public final class GameSave {
    public String heroName;
    public int[] levelScores;
    public int energy;
    public int[] itemCounts;
    public int checkpoint;
    public int lives;
    public int gold;
    public int stage;
    public int score;
    public int difficulty;
    public int exp;
    public boolean vibrationOn;
    public boolean autoFire;
    public boolean helpOn;
    public boolean showTimer;
    public boolean hardMode;
    public boolean cheatsOn;
    public boolean[] levelFlags;
    public boolean sfxOn;
    public int[] itemLevels;
    public int[] upgrades;
    public boolean hintShown;
    public boolean firstRun;
    public int playerLevel;
    public int mapIndex;
    public int exitIndex;
    /**
     * musicOn is not part of the record, so it starts true on every run and is never saved.
     */
    public boolean musicOn = true;
    public boolean paused = false;
    /**
     * Starts as a 4096-byte buffer that save() fills from the front. After a load it is the array
     * returned by getRecord, so its length is that of the stored record.
     */
    private byte[] recordBytes;
    /**
     * One cursor serves both decoding and encoding, so every pass must start from zero.
     */
    private int readPos;
    /**
     * Non-null only while a store is open, so closeStore() knows what to close after an error.
     */
    private RecordStore recordStore;

    /**
     * The canvas argument is not used here. If decoding throws partway, for example because a
     * stored record is shorter than 120 bytes, the store is deleted and the fields read so far
     * keep their values.
     */
    public GameSave(GameCanvas canvas) {
        this.heroName = "布鲁斯";
        this.upgrades = new int[3];
        this.energy = 200;
        this.exp = 0;
        this.itemCounts = new int[3];
        this.itemLevels = new int[3];
        this.levelScores = new int[6];
        this.levelFlags = new boolean[6];
        this.recordBytes = new byte[4096];

        try {
            load();
        } catch (Exception ex) {
            deleteStore();
        }
    }

    /**
     * A store that does not exist makes deleteRecordStore throw; that is printed and ignored.
     */
    private static void deleteStore() {
        String h = "MET_NURT_RMS";

        try {
            RecordStore.deleteRecordStore(h);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Closes a store that a failed load or save left open.
     */
    private void closeStore() {
        if (this.recordStore != null) {
            try {
                this.recordStore.closeRecordStore();
            } catch (Exception ex) {
            }
            // Cleared even when the close throws, so no later call tries that handle again.
            this.recordStore = null;
        }
    }

    private boolean readBool() {
        boolean b = false;
        // Only byte 1 counts as true; 0 and any other value give false.
        if (this.readByte() == 1) {
            b = true;
        } else {
            b = false;
        }
        return b;
    }

    /**
     * Returns the byte at readPos and advances it; bounds are those of the array.
     */
    private byte readByte() {
        byte i;
        byte[] bytes = this.recordBytes;
        int index = this.readPos;
        this.readPos = index + 1;
        i = bytes[index];
        return i;
    }

    /**
     * The order of reads must match the order of writes in save() exactly, because the record has
     * no field tags. When loadRecord() fails, it has already set defaults and saved them, so this
     * method then reads nothing.
     */
    public final void load() {
        if (this.loadRecord()) {
            this.paused = this.readBool();
            this.sfxOn = this.readBool();
            this.vibrationOn = this.readBool();
            this.autoFire = this.readBool();
            this.helpOn = this.readBool();
            this.showTimer = this.readBool();
            this.hardMode = this.readBool();
            this.cheatsOn = this.readBool();
            this.firstRun = this.readBool();
            this.hintShown = this.readBool();
            this.stage = this.readInt();
            this.mapIndex = this.readInt();
            this.exitIndex = this.readInt();
            this.playerLevel = this.readInt();
            this.exp = this.readInt();

            int n;
            for (n = 0; n < 3; ++n) {
                this.upgrades[n] = this.readInt();
            }

            this.energy = this.readInt();
            this.score = this.readInt();
            this.difficulty = this.readInt();
            this.lives = this.readInt();
            this.gold = this.readInt();

            for (n = 0; n < 6; ++n) {
                this.levelScores[n] = this.readInt();
                this.levelFlags[n] = this.readBool();
            }

            for (n = 0; n < 3; ++n) {
                this.itemCounts[n] = this.readInt();
                this.itemLevels[n] = this.readInt();
            }

            this.checkpoint = this.readInt();
        }

    }

    // Little-endian 32-bit integer
    private int readInt() {
        // Each byte is sign-extended when shifted, so masking is needed. For bytes 0x34, 0x12, 0,
        // 0, the sum is 0x1234 = 4660. A byte of -1 masked with 255 gives 255, not -1.
        int mask0 = 255;
        int mask1 = 65280;
        int mask2 = 16711680;
        int mask3 = -16777216;
        byte b0 = this.readByte();
        byte b1 = this.readByte();
        byte b2 = this.readByte();
        byte b3 = this.readByte();
        return b0 & mask0 | b1 << 8 & mask1 | b2 << 16 & mask2 | b3 << 24 & mask3;
    }

    /**
     * Returns true when record 1 was read. Opening with createIfNecessary false makes a missing
     * store throw, which leads to the defaults path.
     */
    private boolean loadRecord() {
        boolean loaded = true;

        try {
            this.recordStore = RecordStore.openRecordStore("MET_NURT_RMS", false);
            this.recordBytes = this.recordStore.getRecord(1);
            this.recordStore.closeRecordStore();
            this.recordStore = null;
            this.readPos = 0;
        } catch (Exception ex) {
            ex.printStackTrace();
            this.closeStore();
            // Defaults are set and then written, so the next run finds a valid record. save()
            // leaves readPos at 120, hence the reset after it.
            this.resetDefaults();
            this.save();
            this.readPos = 0;
            loaded = false;
        }

        return loaded;
    }

    /**
     * Sets a new game: stage 1, player level 1, and no score or experience. energy and itemCounts
     * are left as they are.
     */
    public final void resetDefaults() {
        this.paused = false;
        this.sfxOn = false;
        this.vibrationOn = true;
        this.autoFire = true;
        this.helpOn = true;
        this.showTimer = true;
        this.hardMode = true;
        this.cheatsOn = true;
        this.firstRun = true;
        this.hintShown = false;
        this.stage = 1;
        this.mapIndex = 0;
        this.exitIndex = 0;
        this.playerLevel = 1;
        this.exp = 0;

        int n;
        for (n = 0; n < 3; ++n) {
            // Each of the three upgrade slots gets TextDraw.upgradeValue for level 1 and that slot
            // index.
            this.upgrades[n] = TextDraw.upgradeValue(this.playerLevel, n);
        }

        this.score = 0;
        this.difficulty = 1;
        this.lives = 1;
        this.gold = 1;

        for (n = 0; n < 6; ++n) {
            // Every level score starts at -1 and every level flag at false.
            this.levelScores[n] = -1;
            this.levelFlags[n] = false;
        }

        for (n = 0; n < 3; ++n) {
            // Item levels are copied element by element from Layout.defaultItemLevels.
            this.itemLevels[n] = Layout.defaultItemLevels[n];
        }

        this.checkpoint = 0;
    }

    private void writeBool(boolean value) {
        byte b = value ? (byte) 1 : 0;
        this.writeByte(b);
    }

    /**
     * Writes at readPos and advances it, in the same way readByte() reads.
     */
    private void writeByte(byte value) {
        byte[] bytes = this.recordBytes;
        int index = this.readPos;
        this.readPos = index + 1;
        bytes[index] = value;
    }

    public final void save() {
        // Resets the shared cursor, which load() may have left at 120. The field order below
        // defines the record layout.
        this.readPos = 0;
        this.writeBool(this.paused);
        this.writeBool(this.sfxOn);
        this.writeBool(this.vibrationOn);
        this.writeBool(this.autoFire);
        this.writeBool(this.helpOn);
        this.writeBool(this.showTimer);
        this.writeBool(this.hardMode);
        this.writeBool(this.cheatsOn);
        this.writeBool(this.firstRun);
        this.writeBool(this.hintShown);
        this.writeInt(this.stage);
        this.writeInt(this.mapIndex);
        this.writeInt(this.exitIndex);
        this.writeInt(this.playerLevel);
        this.writeInt(this.exp);

        int n;
        for (n = 0; n < 3; ++n) {
            this.writeInt(this.upgrades[n]);
        }

        this.writeInt(this.energy);
        this.writeInt(this.score);
        this.writeInt(this.difficulty);
        this.writeInt(this.lives);
        this.writeInt(this.gold);

        for (n = 0; n < 6; ++n) {
            this.writeInt(this.levelScores[n]);
            this.writeBool(this.levelFlags[n]);
        }

        for (n = 0; n < 3; ++n) {
            this.writeInt(this.itemCounts[n]);
            this.writeInt(this.itemLevels[n]);
        }

        this.writeInt(this.checkpoint);
        this.saveRecord();
    }

    // Little-endian 32-bit integer
    private void writeInt(int value) {
        // Writes the low byte first. For 300 (0x12C) the bytes are 44, 1, 0, 0. For -1 they are
        // four bytes of 0xFF.
        int highMask = -16777216;
        byte b0 = (byte) (value & 255);
        this.writeByte(b0);
        byte b1 = (byte) ((value & 65280) >> 8);
        this.writeByte(b1);
        byte b2 = (byte) ((value & 16711680) >> 16);
        this.writeByte(b2);
        // The shift is arithmetic, but the cast to byte keeps only the low eight bits, so the sign
        // fill does not matter.
        b1 = (byte) ((value & highMask) >> 24);
        this.writeByte(b1);
    }

    /**
     * The store is rebuilt each time. The whole 4096-byte buffer is stored, not just the 120 bytes
     * in use.
     */
    private void saveRecord() {
        String h = "MET_NURT_RMS";

        try {
            // Deleting first makes addRecord on the new store create record 1, which loadRecord()
            // reads. A missing store throws here, and that is ignored.
            RecordStore.deleteRecordStore(h);
        } catch (Exception ex) {
            ;
        }

        try {
            this.recordStore = RecordStore.openRecordStore(h, true);
            this.recordStore.addRecord(this.recordBytes, 0, this.recordBytes.length);
            this.recordStore.closeRecordStore();
            this.recordStore = null;
        } catch (Exception ex) {
            // A failed write is dropped and only the handle is released; the caller is not told.
            this.closeStore();
        }

    }
}
