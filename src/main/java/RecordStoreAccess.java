public final class RecordStoreAccess {
    public final GameCore game;

    public RecordStoreAccess(GameCore game) {
        this.game = game;
    }

    // Slot 0 holds the score table, slot 1 the saved game; "NULL" stands for an empty slot.
    public final String readSlot(int slot) {
        byte[] data = BaseScreen.loadBytes(slot);
        return data == null || data.length == 0 ? "NULL" : new String(data);
    }

    public final void writeSlot(int slot, String text) {
        BaseScreen.saveData(slot, text.getBytes());
    }

    public final void deleteSlot(int slot) {
        game.deleteData(slot);
    }
}
