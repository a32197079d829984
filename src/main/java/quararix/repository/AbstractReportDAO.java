package quararix.repository;

import java.io.Serializable;

import quararix.QuararixException;
import quararix.framework.FrameworkConfiguration;
import quararix.util.CommonErrorCode;

/**
 * A DAO of the licensed reports.
 */
public abstract class AbstractReportDAO<T, ID extends Serializable> extends AbstractDAO<T, ID> {

	protected AbstractReportDAO(IDAOModule daoModule) {
		super(daoModule);
	}

	/**
	 * @param throwException throw LICENSE_ERROR when there is no valid licence
	 * @return whether there is a valid licence
	 */
	protected boolean assertLicenseValid(boolean throwException) {
		boolean valid = FrameworkConfiguration.getInstance().isExistsValidLicense();
		if (!valid && throwException) {
			throw new QuararixException(CommonErrorCode.LICENSE_ERROR);
		}
		return valid;
	}
}
