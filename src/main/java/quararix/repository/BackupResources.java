package quararix.repository;

import java.io.OutputStream;

public class BackupResources {
	public void backup(OutputStream os, String denyTables) throws Exception {
	}

	public void exportManualIndex(OutputStream os) throws Exception {
	}

	public void exportDbFunctions(OutputStream os) throws Exception {
	}
}
