package quararix.repository;

import java.io.InputStream;

public class RestoreResources {
	public void restore(InputStream is) throws Exception {
	}
}
