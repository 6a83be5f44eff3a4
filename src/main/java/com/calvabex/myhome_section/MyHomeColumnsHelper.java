package com.calvabex.myhome_section;

import android.content.res.Resources;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.MFApp;

/**
 * The column counts of the My Home list, from resources that differ on phones and tablets.
 */
public class MyHomeColumnsHelper {

    private static final MyHomeColumnsHelper instance = new MyHomeColumnsHelper();

    private boolean showMoreSectionImages;

    public static MyHomeColumnsHelper getInstance() {
        return instance;
    }

    private static Resources resources() {
        return MFApp.getContext().getResources();
    }

    /**
     * More sections shown with images take wider cells, so fewer columns.
     */
    public void setShowMoreSectionImages(boolean showMoreSectionImages) {
        this.showMoreSectionImages = showMoreSectionImages;
    }

    public int getMoreSectionChildColumnCount() {
        return resources().getInteger(showMoreSectionImages ? R.integer.myHomeMoreSectionImageColumns : R.integer.myHomeMoreSectionColumns);
    }

    public int getMediaItemColumnCount() {
        return resources().getInteger(R.integer.myHomeMediaItemColumns);
    }

    public int getOtherItemColumnCount() {
        return resources().getInteger(R.integer.myHomeOtherItemColumns);
    }

    public int getChildSectionColumnCount() {
        return resources().getInteger(R.integer.myHomeChildSectionColumns);
    }
}
