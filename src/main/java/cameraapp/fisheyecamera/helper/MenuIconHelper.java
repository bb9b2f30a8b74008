/*
 * Uses reflection to reach the helper held in PopupMenu's private field "mPopup" and calls its
 * public setForceShowIcon(true) so the menu shows icons. Any failure, such as a missing field or
 * method, is caught as a Throwable and printed, leaving the menu unchanged.
 */
package cameraapp.fisheyecamera.helper;

import android.widget.PopupMenu;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MenuIconHelper {
    public static void forceShowIcons(PopupMenu popupMenu) {
        try {
            Field[] fields = popupMenu.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    // getMethod finds only public methods, including inherited ones.
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
