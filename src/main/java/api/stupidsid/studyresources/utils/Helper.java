/*
 * Builds the app's hidden root folder path from a fixed dot-prefixed name plus a string resource
 * suffix, with surrounding slashes.
 */
package api.stupidsid.studyresources.utils;

import android.content.Context;

import api.stupidsid.studyresources.R;

public class Helper {

    Context context;

    public Helper(Context context){
        this.context = context;
    }

    public String getRootFolder(){
        return "/.StudyResources" + context.getString(R.string.app_root_folder_postfix)+"/";
    }
}
