/*
 * Wraps one Hibernate Session and forwards every call to it with the same arguments, returning its
 * result and letting its exceptions pass through, since no method here catches anything. The
 * wrapper keeps no state beyond the wrapped session, so flush mode, cache mode, loaded entities
 * and the transaction all live in that inner session and are shared by everyone holding either
 * object. Objects handed back, such as queries, criteria, transactions and JDBC connections, come
 * from the inner session and work on it directly, not through this wrapper. Because close is
 * forwarded too, keeping the session open depends on callers checking for this type before
 * closing.
 */
package quararix.repository;

import java.io.Serializable;
import java.sql.Connection;

import org.hibernate.CacheMode;
import org.hibernate.Criteria;
import org.hibernate.EntityMode;
import org.hibernate.Filter;
import org.hibernate.FlushMode;
import org.hibernate.HibernateException;
import org.hibernate.LobHelper;
import org.hibernate.LockMode;
import org.hibernate.LockOptions;
import org.hibernate.Query;
import org.hibernate.ReplicationMode;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.TypeHelper;
import org.hibernate.UnknownProfileException;
import org.hibernate.jdbc.Work;
import org.hibernate.stat.SessionStatistics;

/**
 * A Session that hands every call on to the Session it wraps. HibernateUtil stores one in a
 * thread's slot so that closeSession and rollbackSession leave that session open until
 * closeStickSession or rollbackStickSession is called.
 */
@SuppressWarnings("deprecation")
public class StickSession implements Session {
	/**
	 * Session is Serializable, so the wrapper fixes its own stream version; its serialized form
	 * carries the wrapped session in the field below.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The only state; package-private, so classes in this package can read or replace the inner
	 * session directly. No method checks it for null.
	 */
	Session session;

	public StickSession(Session session) {
		// Stores the reference as given; a null session is accepted here and only fails, with a
		// NullPointerException, on the first forwarded call.
		this.session = session;
	}

	public EntityMode getEntityMode() {
		return session.getEntityMode();
	}

	/**
	 * Returns the inner session's own child session for that entity mode, unwrapped, so calls on
	 * it bypass this wrapper.
	 */
	public Session getSession(EntityMode entityMode) {
		return session.getSession(entityMode);
	}

	/**
	 * Pending changes are held by the inner session, so flushing through the wrapper or through
	 * the inner session writes the same queue.
	 */
	public void flush() throws HibernateException {
		session.flush();
	}

	public void setFlushMode(FlushMode flushMode) {
		session.setFlushMode(flushMode);
	}

	public FlushMode getFlushMode() {
		return session.getFlushMode();
	}

	public void setCacheMode(CacheMode cacheMode) {
		session.setCacheMode(cacheMode);
	}

	public CacheMode getCacheMode() {
		return session.getCacheMode();
	}

	public SessionFactory getSessionFactory() {
		return session.getSessionFactory();
	}

	/**
	 * The JDBC connection handed out is the one the inner session uses.
	 */
	public Connection connection() throws HibernateException {
		return session.connection();
	}

	/**
	 * Forwarded like the rest: this closes the wrapped session and returns whatever it returns, so
	 * the wrapper by itself gives no protection against close.
	 */
	public Connection close() throws HibernateException {
		return session.close();
	}

	public void cancelQuery() throws HibernateException {
		session.cancelQuery();
	}

	/**
	 * Reports the inner session's state, so it turns false once that session is closed by any
	 * holder, through the wrapper or not.
	 */
	public boolean isOpen() {
		return session.isOpen();
	}

	public boolean isConnected() {
		return session.isConnected();
	}

	public boolean isDirty() throws HibernateException {
		return session.isDirty();
	}

	public boolean isDefaultReadOnly() {
		return session.isDefaultReadOnly();
	}

	public void setDefaultReadOnly(boolean readOnly) {
		session.setDefaultReadOnly(readOnly);
	}

	public Serializable getIdentifier(Object object) throws HibernateException {
		return session.getIdentifier(object);
	}

	public boolean contains(Object object) {
		return session.contains(object);
	}

	public void evict(Object object) throws HibernateException {
		session.evict(object);
	}

	/**
	 * The seven load overloads below pass entity class or name, id and lock mode or options
	 * through unchanged; which one runs is decided by the caller's argument types at compile time.
	 */
	public Object load(Class theClass, Serializable id, LockMode lockMode) throws HibernateException {
		return session.load(theClass, id, lockMode);
	}

	public Object load(Class theClass, Serializable id, LockOptions lockOptions) throws HibernateException {
		return session.load(theClass, id, lockOptions);
	}

	public Object load(String entityName, Serializable id, LockMode lockMode) throws HibernateException {
		return session.load(entityName, id, lockMode);
	}

	public Object load(String entityName, Serializable id, LockOptions lockOptions) throws HibernateException {
		return session.load(entityName, id, lockOptions);
	}

	public Object load(Class theClass, Serializable id) throws HibernateException {
		return session.load(theClass, id);
	}

	public Object load(String entityName, Serializable id) throws HibernateException {
		return session.load(entityName, id);
	}

	public void load(Object object, Serializable id) throws HibernateException {
		session.load(object, id);
	}

	public void replicate(Object object, ReplicationMode replicationMode) throws HibernateException {
		session.replicate(object, replicationMode);
	}

	public void replicate(String entityName, Object object, ReplicationMode replicationMode) throws HibernateException {
		session.replicate(entityName, object, replicationMode);
	}

	/**
	 * The generated identifier comes from the inner session; the wrapper adds nothing to saved,
	 * updated, merged, persisted or deleted objects.
	 */
	public Serializable save(Object object) throws HibernateException {
		return session.save(object);
	}

	public Serializable save(String entityName, Object object) throws HibernateException {
		return session.save(entityName, object);
	}

	public void saveOrUpdate(Object object) throws HibernateException {
		session.saveOrUpdate(object);
	}

	public void saveOrUpdate(String entityName, Object object) throws HibernateException {
		session.saveOrUpdate(entityName, object);
	}

	public void update(Object object) throws HibernateException {
		session.update(object);
	}

	public void update(String entityName, Object object) throws HibernateException {
		session.update(entityName, object);
	}

	public Object merge(Object object) throws HibernateException {
		return session.merge(object);
	}

	public Object merge(String entityName, Object object) throws HibernateException {
		return session.merge(entityName, object);
	}

	public void persist(Object object) throws HibernateException {
		session.persist(object);
	}

	public void persist(String entityName, Object object) throws HibernateException {
		session.persist(entityName, object);
	}

	public void delete(Object object) throws HibernateException {
		session.delete(object);
	}

	public void delete(String entityName, Object object) throws HibernateException {
		session.delete(entityName, object);
	}

	public void lock(Object object, LockMode lockMode) throws HibernateException {
		session.lock(object, lockMode);
	}

	public void lock(String entityName, Object object, LockMode lockMode) throws HibernateException {
		session.lock(entityName, object, lockMode);
	}

	public LockRequest buildLockRequest(LockOptions lockOptions) {
		return session.buildLockRequest(lockOptions);
	}

	public void refresh(Object object) throws HibernateException {
		session.refresh(object);
	}

	public void refresh(Object object, LockMode lockMode) throws HibernateException {
		session.refresh(object, lockMode);
	}

	public void refresh(Object object, LockOptions lockOptions) throws HibernateException {
		session.refresh(object, lockOptions);
	}

	public LockMode getCurrentLockMode(Object object) throws HibernateException {
		return session.getCurrentLockMode(object);
	}

	/**
	 * The transaction belongs to the inner session, so committing or rolling it back acts on the
	 * work of every holder of that session.
	 */
	public Transaction beginTransaction() throws HibernateException {
		return session.beginTransaction();
	}

	public Transaction getTransaction() {
		return session.getTransaction();
	}

	/**
	 * Criteria and queries created here are bound to the inner session and run in it, not in the
	 * wrapper.
	 */
	public Criteria createCriteria(Class persistentClass) {
		return session.createCriteria(persistentClass);
	}

	public Criteria createCriteria(Class persistentClass, String alias) {
		return session.createCriteria(persistentClass, alias);
	}

	public Criteria createCriteria(String entityName) {
		return session.createCriteria(entityName);
	}

	public Criteria createCriteria(String entityName, String alias) {
		return session.createCriteria(entityName, alias);
	}

	public Query createQuery(String queryString) throws HibernateException {
		return session.createQuery(queryString);
	}

	public SQLQuery createSQLQuery(String queryString) throws HibernateException {
		return session.createSQLQuery(queryString);
	}

	public Query createFilter(Object collection, String queryString) throws HibernateException {
		return session.createFilter(collection, queryString);
	}

	public Query getNamedQuery(String queryName) throws HibernateException {
		return session.getNamedQuery(queryName);
	}

	/**
	 * Clears the inner session's first-level cache, detaching loaded entities for all code sharing
	 * that session, not only the caller.
	 */
	public void clear() {
		session.clear();
	}

	public Object get(Class clazz, Serializable id) throws HibernateException {
		return session.get(clazz, id);
	}

	public Object get(Class clazz, Serializable id, LockMode lockMode) throws HibernateException {
		return session.get(clazz, id, lockMode);
	}

	public Object get(Class clazz, Serializable id, LockOptions lockOptions) throws HibernateException {
		return session.get(clazz, id, lockOptions);
	}

	public Object get(String entityName, Serializable id) throws HibernateException {
		return session.get(entityName, id);
	}

	public Object get(String entityName, Serializable id, LockMode lockMode) throws HibernateException {
		return session.get(entityName, id, lockMode);
	}

	public Object get(String entityName, Serializable id, LockOptions lockOptions) throws HibernateException {
		return session.get(entityName, id, lockOptions);
	}

	public String getEntityName(Object object) throws HibernateException {
		return session.getEntityName(object);
	}

	public Filter enableFilter(String filterName) {
		return session.enableFilter(filterName);
	}

	public Filter getEnabledFilter(String filterName) {
		return session.getEnabledFilter(filterName);
	}

	public void disableFilter(String filterName) {
		session.disableFilter(filterName);
	}

	/**
	 * The statistics describe the inner session, the only one holding entities and collections.
	 */
	public SessionStatistics getStatistics() {
		return session.getStatistics();
	}

	public boolean isReadOnly(Object entityOrProxy) {
		return session.isReadOnly(entityOrProxy);
	}

	public void setReadOnly(Object entityOrProxy, boolean readOnly) {
		session.setReadOnly(entityOrProxy, readOnly);
	}

	/**
	 * The work runs on the inner session's JDBC connection.
	 */
	public void doWork(Work work) throws HibernateException {
		session.doWork(work);
	}

	/**
	 * disconnect and the two reconnect methods below switch the inner session's connection; the
	 * wrapper has no connection of its own to keep in step.
	 */
	public Connection disconnect() throws HibernateException {
		return session.disconnect();
	}

	public void reconnect() throws HibernateException {
		session.reconnect();
	}

	public void reconnect(Connection connection) throws HibernateException {
		session.reconnect(connection);
	}

	/**
	 * Fetch profile calls throw the inner session's UnknownProfileException unchanged for a name
	 * it does not know.
	 */
	public boolean isFetchProfileEnabled(String name) throws UnknownProfileException {
		return session.isFetchProfileEnabled(name);
	}

	public void enableFetchProfile(String name) throws UnknownProfileException {
		session.enableFetchProfile(name);
	}

	public void disableFetchProfile(String name) throws UnknownProfileException {
		session.disableFetchProfile(name);
	}

	public TypeHelper getTypeHelper() {
		return session.getTypeHelper();
	}

	public LobHelper getLobHelper() {
		return session.getLobHelper();
	}
}
