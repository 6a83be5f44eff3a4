package com.calvabex.ads;

/**
 * A native ad cell in a list: its position, cell type and section label.
 */
public class NativeAdCellInfo {

    private int adapterPosition;
    private final int type;
    private final String label;
    private boolean removeLastItem;

    public NativeAdCellInfo(int position, int type, String label) {
        this.adapterPosition = position;
        this.type = type;
        this.label = label;
    }

    public int getAdapterPosition() {
        return adapterPosition;
    }

    public void setAdapterPosition(int adapterPosition) {
        this.adapterPosition = adapterPosition;
    }

    /**
     * Whether the ad takes the place of the section's last item, so the section keeps its rows.
     */
    public void setRemoveLastItem(boolean removeLastItem) {
        this.removeLastItem = removeLastItem;
    }

    @Override
    public String toString() {
        return "native ad " + type + " in " + label + " at " + adapterPosition + (removeLastItem ? " (replaces last item)" : "");
    }
}
