// Stand-in for Firebase Storage's com.google.firebase.storage.FirebaseStorage: the bucket is the
// local folder "firebase_storage" in the app's files folder.
package com.google.firebase.storage;

import com.lorririo.retro.App;

import java.io.File;

public class FirebaseStorage {
	/**
	 * Makes a new object on each call, unlike Firebase's shared instance.
	 */
	public static FirebaseStorage getInstance() {
		return new FirebaseStorage();
	}

	public StorageReference getReference(String thePath) {
		return new StorageReference(new File(new File(App.sGetContext().getFilesDir(),"firebase_storage"),thePath));
	}
}
