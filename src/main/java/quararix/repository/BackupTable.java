package quararix.repository;

/**
 * A table of the repository's backup.
 */
public class BackupTable {
	private String name;

	public BackupTable(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
