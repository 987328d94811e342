// Stand-in for Firebase Storage's com.google.firebase.storage.StorageReference: an object of the
// stand-in bucket (a file under FirebaseStorage's local folder); its download URL is the file's address.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileNotFoundException;

public class StorageReference {
	private final File fFile;

	StorageReference(File theFile) {
		fFile = theFile;
	}

	public String getName() {
		return fFile.getName();
	}

	public Task<Uri> getDownloadUrl() {
		if (fFile.isFile()) {
			return new Task<>(Uri.fromFile(fFile),null);
		}
		// Fails with FileNotFoundException, where Firebase fails with a StorageException.
		return new Task<>(null,new FileNotFoundException("Object does not exist at location: " + fFile));
	}
}
