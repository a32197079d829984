/*
 * Declares the persistence calls the DAOs share. Entities are addressed either as objects or by
 * class name plus id, and named queries take their values by position, with an optional row cap or
 * a returned update count.
 */
package quararix.repository;

import java.io.Serializable;
import java.util.List;

import quararix.framework.IModule;

/**
 * The DAO module: a module, and the DAO calls it serves.
 */
public interface IDAOModule extends IModule {
	Serializable save(Object object);

	Object load(String className, Serializable id);

	void update(Object object);

	void delete(Object obj);

	void deleteById(String className, Serializable id);

	List findAll(String className);

	List findByNamedQuery(String queryName, Object... values);

	List findByNamedQueryLimit(String queryName, int max, Object... values);

	int executeNamedQuery(String queryName, Object... values);
}
