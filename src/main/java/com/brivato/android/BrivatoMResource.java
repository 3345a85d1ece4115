/*
 * Resolves Android resource ids by name at runtime through reflection on the R class of a package
 * chosen by getPackageNameForSDK. Each lookup loads packageName + ".R" and scans its nested
 * classes for the requested type, such as layout, id or drawable. It then reads the named static
 * field. Lookup errors are printed and give 0 for int lookups or null for array lookups. One set
 * of overloads takes the type and name separately, another a single "R.type.name" string; the
 * typed helpers pass the type for the caller.
 */
package com.brivato.android;

import android.content.Context;
import android.text.TextUtils;

public class BrivatoMResource {

	/**
	 * Looks in packageName.R$className for the static int field resName.
	 */
	public static int getIdByName(Context context, String className, String resName){
		String packageName = getPackageNameForSDK(context);
		Class clzName = null;
		Class[] r_classes;
		int id = 0;

		try {
			Class r = Class.forName(packageName+".R");
			r_classes = r.getClasses();
			for (int i=0; i<r_classes.length; i++){
				// A nested class name looks like "pkg.R$id"; the part after '$' ("id") is compared
				// with className.
				if (r_classes[i].getName().split("\\$")[1].equals(className)){
					clzName = r_classes[i];
					break;
				}
			}
			if (clzName != null){
				// For a static field the object passed to getInt is ignored.
				id = clzName.getDeclaredField(resName).getInt(clzName);
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}

		// 0 means the type or field was not found.
		return id;
	}
	
	public static int[] getIdsByName(Context context, String className, String resName){
		String packageName = getPackageNameForSDK(context);
		Class clzName = null;
		Class[] r_classes;

		try {
			Class r = Class.forName(packageName+".R");
			r_classes = r.getClasses();
			for (int i=0; i<r_classes.length; i++){
				if (r_classes[i].getName().split("\\$")[1].equals(className)){
					clzName = r_classes[i];
					break;
				}
			}
			// Returns the field only when it is non-null and its value is an array, as for
			// styleable int arrays; otherwise the method falls through to null.
			if (clzName != null && clzName.getDeclaredField(resName).get(clzName) != null && 
					clzName.getDeclaredField(resName).get(clzName).getClass().isArray()){
				return (int[]) clzName.getDeclaredField(resName).get(clzName);
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}

		return null;
	}

	public static int getIdByName(Context context, String className){
		String packageName = getPackageNameForSDK(context);
		Class clzName = null;
		Class[] r_classes;
		String[] strsClassName;
		String tClassName;
		String tResName;
		int id = 0;

		// Expects "R.type.name", e.g. "R.id.buttonBack" splits into ["R","id","buttonBack"],
		// giving type "id" and name "buttonBack". Any parts after the third are ignored. A string
		// with fewer than three parts throws ArrayIndexOutOfBoundsException to the caller, since
		// the split runs outside the try.
		strsClassName = className.split("\\.");
		tClassName = strsClassName[1];
		tResName = strsClassName[2];

		try {
			Class r = Class.forName(packageName+".R");
			r_classes = r.getClasses();
			for (int i=0; i<r_classes.length; i++){
				if (r_classes[i].getName().split("\\$")[1].equals(tClassName)){
					clzName = r_classes[i];
					break;
				}
			}
			if (clzName != null){
				id = clzName.getDeclaredField(tResName).getInt(clzName);
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}

		return id;
	}

	public static int[] getIdsByName(Context context, String className){
		String packageName = getPackageNameForSDK(context);
		Class clzName = null;
		Class[] r_classes;
		String[] strsClassName;
		String tClassName;
		String tResName;

		// Same "R.type.name" parsing and failure case as the single-string getIdByName.
		strsClassName = className.split("\\.");
		tClassName = strsClassName[1];
		tResName = strsClassName[2];

		try {
			Class r = Class.forName(packageName+".R");
			r_classes = r.getClasses();
			for (int i=0; i<r_classes.length; i++){
				if (r_classes[i].getName().split("\\$")[1].equals(tClassName)){
					clzName = r_classes[i];
					break;
				}
			}
			if (clzName != null && clzName.getDeclaredField(tResName).get(clzName) != null && 
					clzName.getDeclaredField(tResName).get(clzName).getClass().isArray()){
				return (int[]) clzName.getDeclaredField(tResName).get(clzName);
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * This and the helpers below each pass one fixed R nested class name to getIdByName.
	 */
	public static int getLayoutViewId(Context context, String resName){
		return getIdByName(context, "layout", resName);
	}
	
	public static int getWidgetViewId(Context context, String resName){
		return getIdByName(context, "id", resName);
	}
	
	public static int getStringId(Context context, String resName){
		return getIdByName(context, "string", resName);
	}
	
	public static int getDrawableId(Context context, String resName){
		return getIdByName(context, "drawable", resName);
	}
	
	public static int getStyleId(Context context, String resName){
		return getIdByName(context, "style", resName);
	}
	
	public static int getAttrId(Context context, String resName){
		return getIdByName(context, "attr", resName);
	}
	
	public static int getAnimId(Context context, String resName){
		return getIdByName(context, "anim", resName);
	}
	
	public static int getDimenId(Context context, String resName){
		return getIdByName(context, "dimen", resName);
	}
	
	/**
     * 在SDK它的包名就不是自己的包名了，而是第三方的包名
     */
    public static String getPackageNameForSDK(Context context){
    	// A non-empty BrivatoSDK.m_ThirdPackageName overrides this, so every lookup in this class
    	// then reads that package's R class.
    	String packageName = context.getPackageName();
    	// A non-empty BrivatoSDK.m_ThirdPackageName overrides the context package, so every lookup
    	// in this class uses that package's R class.
    	if (!TextUtils.isEmpty(BrivatoSDK.m_ThirdPackageName)){
    		packageName = BrivatoSDK.m_ThirdPackageName;
    	}
    	return packageName;
    }

}
