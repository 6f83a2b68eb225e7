/*
 * Keeps the player's progress and the music setting in a single record of a named record store.
 * Construction opens or creates the store, then either reads the record or writes defaults. set
 * changes fields in memory only, and save must be called to persist them. The record holds five
 * ints and then a boolean, in the order loadRecord reads and save writes them.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class SaveData {
    private RecordStore store = null;
    public int pushes;
    public int level;
    public int collected;
    public int bonusKind;
    public int bonusCount;
    public boolean musicOn = true;

    /**
     * Any count other than exactly one record, including an empty new store, counts as no valid
     * save and is replaced by defaults. A store that cannot be opened or created leaves the
     * defaults with no store, so save then fails and close does nothing.
     */
    public SaveData() throws Exception {
        try {
            this.store = RecordStore.openRecordStore("CTULU SCORE", true);
        } catch (Exception e) {
            return;
        }
        if (this.store.getNumRecords() != 1) {
            this.resetData();
        } else {
            this.loadRecord();
        }
    }

    /**
     * Reads record 1, the id the only record gets in a newly created store. An empty record leaves
     * the fields unchanged, and a parse failure restores and saves the defaults.
     */
    private void loadRecord() {
        try {
            if (this.store.getRecordSize(1) > 0) {
                byte[] record = this.store.getRecord(1);
                ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
                DataInputStream dataStream = new DataInputStream(byteStream);
                this.pushes = dataStream.readInt();
                this.level = dataStream.readInt();
                this.collected = dataStream.readInt();
                this.bonusKind = dataStream.readInt();
                this.bonusCount = dataStream.readInt();
                this.musicOn = dataStream.readBoolean();
                dataStream.close();
                byteStream.close();
            }

        } catch (Exception e) {
            this.resetData();
        }
    }

    /**
     * Writes the defaults straight back so the store ends up with one valid record; a save failure
     * is ignored.
     */
    private void resetData() {
        try {
            this.pushes = 0;
            this.level = 0;
            this.collected = 0;
            this.bonusKind = 0;
            this.bonusCount = 0;
            this.musicOn = true;
            this.save();
        } catch (Exception e) {
        }
    }

    public final void close() throws Exception {
        if (this.store != null) {
            this.store.closeRecordStore();
        }

    }

    // Recreates the record store so it always holds exactly one record.
    public final void save() throws Exception {
        try {
            // Deleting and reopening the store resets record ids, so the record added below is id
            // 1 again, which loadRecord expects.
            if (this.store.getNumRecords() > 0) {
                this.store.closeRecordStore();
                RecordStore.deleteRecordStore("CTULU SCORE");
                this.store = RecordStore.openRecordStore("CTULU SCORE", true);
            }

            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            dataStream.writeInt(this.pushes);
            dataStream.writeInt(this.level);
            dataStream.writeInt(this.collected);
            dataStream.writeInt(this.bonusKind);
            dataStream.writeInt(this.bonusCount);
            dataStream.writeBoolean(this.musicOn);
            dataStream.flush();
            byte[] record = byteStream.toByteArray();
            this.store.addRecord(record, 0, record.length);
            dataStream.close();
            byteStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Updates the fields only; nothing is written until save is called.
     */
    public final void set(int pushes, int level, int collected, int bonusKind, int bonusCount) {
        this.pushes = pushes;
        this.level = level;
        this.collected = collected;
        this.bonusKind = bonusKind;
        this.bonusCount = bonusCount;
    }
}
