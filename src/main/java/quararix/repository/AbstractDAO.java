/*
 * Base class of the typed DAOs. Each call goes to the shared IDAOModule, and the entity class is
 * found once, from the subclass's type arguments, and passed on by its class name.
 */
package quararix.repository;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.util.List;

/**
 * A DAO of one entity class T, whose ids are of type ID.
 */
public abstract class AbstractDAO<T, ID extends Serializable> {
	protected IDAOModule daoModule;
	private Class<T> entityClass;

	@SuppressWarnings("unchecked")
	protected AbstractDAO(IDAOModule daoModule) {
		this.daoModule = daoModule;
		// The direct superclass must carry a concrete entity class as its first type argument; for
		// example, OperationLogDAO extends AbstractDAO<OperationLog, String>, which gives
		// OperationLog.class.
		ParameterizedType type = (ParameterizedType) getClass().getGenericSuperclass();
		entityClass = (Class<T>) type.getActualTypeArguments()[0];
	}

	public Serializable save(T object) {
		return daoModule.save(object);
	}

	@SuppressWarnings("unchecked")
	public T load(ID id) {
		return (T) daoModule.load(entityClass.getName(), id);
	}

	public void update(T object) {
		daoModule.update(object);
	}

	@SuppressWarnings("unchecked")
	public List<T> findAll() {
		return daoModule.findAll(entityClass.getName());
	}

	@SuppressWarnings("unchecked")
	public List<T> findByNamedQuery(String queryName, Object... values) {
		// This cast is unchecked; the named query itself decides which entity it returns.
		return daoModule.findByNamedQuery(queryName, values);
	}
}
