// Stands in for the Cloudant database service (https://<account>.cloudant.com) and for the
// portal's sign-in service (https://localhost/api/verifyApiKey), both on one HTTPS listener on
// port 443 of the loopback addresses. The database is express-pouchdb over in-memory PouchDB,
// with the API key of examples/cloud-connector.config as its one user and member, seeded with the
// documents the connector reads. The portal hands out those credentials for the secret saved in
// <run dir>/portal.secret.
'use strict';

const crypto = require('crypto');
const fs = require('fs');
const https = require('https');
const path = require('path');
const express = require('express');
const expressPouchDB = require('express-pouchdb');
const PouchDB = require('pouchdb-core')
	.plugin(require('pouchdb-adapter-memory'))
	.plugin(require('pouchdb-mapreduce'))
	.plugin(require('pouchdb-replication'))
	.defaults({ adapter: 'memory' });

const RUN_DIR = process.env.STUB_DIR || '/opt/cloud-conn-stubs';
const CONFIG_FILE = process.env.STUB_CONFIG ||
	path.join(__dirname, '..', '..', 'examples', 'cloud-connector.config');
const CATALOG_FILE = path.join(__dirname, 'data', 'catalog.mic');

const config = JSON.parse(fs.readFileSync(CONFIG_FILE, 'utf8'));
const creds = config.certificates.credentials;
const dbName = config.certificates.databaseName;
const dbHost = creds.username + '.cloudant.com';
const portalSecret = fs.readFileSync(path.join(RUN_DIR, 'portal.secret'), 'utf8').trim();
const portalAnswer = Buffer.from([dbName, creds.username, creds.api_key, creds.api_password].join(':'))
	.toString('base64');

const couch = expressPouchDB({
	mode: 'fullCouchDB',
	inMemoryConfig: true,
	logPath: path.join(RUN_DIR, 'logs', 'cloudant-couch.log'),
	overrideMode: { exclude: ['routes/fauxton'] }
});

/**
 * CouchDB puts an attachment sent without a revision into a new document, even where a deleted one
 * was; PouchDB answers 404 "deleted" there. So such a deleted document is first brought back empty
 * (as the same user: this runs after the access checks).
 */
couch.dbWrapper.registerWrapper((name, db, next) => {
	require('pouchdb-wrappers').installWrapperMethods(db, {
		putAttachment: (orig, args) => orig().catch((err) => {
			if (args.rev || err.reason !== 'deleted') throw err;
			return args.base.put({ _id: args.docId }, args.options).then((r) => { args.rev = r.rev; return orig(); });
		})
	});
	next();
});

/** Portal: XSRF tokens it has issued, and the credentials for the one secret it knows. */
const portal = express.Router();
const issuedTokens = new Set();
portal.get('/api/verifyApiKey', (req, res) => {
	const token = crypto.randomBytes(16).toString('hex');
	issuedTokens.add(token);
	res.set('XSRF-TOKEN', token).status(200).end();
});
portal.post('/api/verifyApiKey', express.json({ type: () => true }), (req, res) => {
	if (issuedTokens.has(req.get('x-xsrf-token')) && req.body && req.body.key === portalSecret) {
		res.status(200).type('application/json').send(JSON.stringify(portalAnswer));
	} else {
		res.status(401).end();
	}
});
portal.use((err, req, res, next) => res.status(401).end());
portal.use((req, res) => res.status(401).end());

const app = express();
app.use((req, res, next) => {
	const host = (req.hostname || '').toLowerCase();
	if (host === dbHost) {
		return couch(req, res, next);
	}
	if (host === 'localhost') {
		return portal(req, res, next);
	}
	res.status(404).end();
});

function setConfig(section, key, value) {
	return new Promise((resolve, reject) =>
		couch.couchConfig.set(section, key, value, (err) => (err ? reject(err) : resolve())));
}

/** Ends the admin party, adds the API key as a user, and creates and seeds the one database. */
async function seed() {
	await couch.setPouchDB(PouchDB);
	await setConfig('admins', 'stubadmin', crypto.randomBytes(16).toString('hex'));
	const users = await couch.dbWrapper.wrap('_users', new PouchDB('_users'));
	await users.put({
		_id: 'org.couchdb.user:' + creds.api_key,
		type: 'user',
		name: creds.api_key,
		roles: [],
		password: creds.api_password
	});
	const db = await couch.dbWrapper.wrap(dbName, new PouchDB(dbName));
	await db.putSecurity({
		admins: { names: [creds.api_key], roles: [] },
		members: { names: [creds.api_key], roles: [] }
	});
	await db.put(Object.assign({}, config, { _id: 'cloudConnectorConfiguration' }));
	await db.put({
		_id: 'filebeatCertificates',
		_attachments: {
			'hmcnext.logstash.crt': {
				content_type: 'application/x-pem-file',
				data: fs.readFileSync(path.join(RUN_DIR, 'logstash.crt')).toString('base64')
			},
			'hmcnext.logstash.key': {
				content_type: 'application/x-pem-file',
				data: fs.readFileSync(path.join(RUN_DIR, 'logstash.key')).toString('base64')
			}
		}
	});
	await db.put({
		_id: 'catalogfiles',
		catalogfiles: fs.readFileSync(CATALOG_FILE, 'utf8'),
		mupfileslist: []
	});
}

seed().then(() => {
	const tls = { cert: fs.readFileSync(process.env.STUB_CERT), key: fs.readFileSync(process.env.STUB_KEY) };
	https.createServer(tls, app).listen(443, '127.0.0.1', () =>
		console.log('cloudant/portal stand-in on https://127.0.0.1:443 (' + dbHost + ', localhost)'));
	https.createServer(tls, app).on('error', (err) => console.log('not on [::1]: ' + err.message))
		.listen(443, '::1');
}).catch((err) => {
	console.error(err);
	process.exit(1);
});
