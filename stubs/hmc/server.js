// Stand-in for the HMC REST API on https://localhost:13443: logon with a session file, the
// X-API-Session check, the ManagementConsole and the inventory feeds and entries under
// /rest/api/uom/ (with child anchors under each managed system) built from data/systems.json,
// an ETag per body, and the PCM API under /rest/api/pcm/ handed to pcm.js.
// Env: STUB_CERT, STUB_KEY (PEM files), HMC_STUB_DATA (default data/systems.json beside this file).
'use strict';

const https = require('https');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');

const PORT = 13443;
const BASE = 'https://localhost:' + PORT;
const UOM = '/rest/api/uom/';
const PCM = '/rest/api/pcm/';
const LOGON = '/rest/api/web/Logon';
const DATA_FILE = process.env.HMC_STUB_DATA || path.join(__dirname, 'data', 'systems.json');
const SESSION_DIR = '/opt/cloud-conn-stubs/hmc/sessions';
const UOM_NS = 'http://www.ibm.com/xmlns/systems/power/firmware/uom/mc/2012_10/';
const WEB_NS = 'http://www.ibm.com/xmlns/systems/power/firmware/web/mc/2012_10/';
const ATOM_NS = 'http://www.w3.org/2005/Atom';
const ATOM_TYPE = 'application/atom+xml';
const XML_DECL = '<?xml version="1.0" encoding="UTF-8" standalone="yes"?>\n';

// Live session tokens; a restart of the stand-in ends them all.
const sessions = new Set();

const pcm = require('./pcm.js');

function esc(v) {
	return String(v).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;').replace(/"/g, '&quot;');
}

function etagFor(body) {
	return '"' + crypto.createHash('sha1').update(body || '').digest('hex') + '"';
}

// Sends a body with its ETag.
function send(res, status, body, contentType) {
	const headers = { ETag: etagFor(body) };
	if (body) {
		headers['Content-Type'] = contentType;
		headers['Content-Length'] = Buffer.byteLength(body);
	}
	res.writeHead(status, headers);
	res.end(body || undefined);
}

function sendXml(res, status, xml, contentType) {
	send(res, status, xml, contentType || ATOM_TYPE);
}

function sendJson(res, status, obj) {
	send(res, status, typeof obj === 'string' ? obj : JSON.stringify(obj), 'application/json');
}

function fail(res, status, message) {
	res.writeHead(status, { 'Content-Type': 'text/plain' });
	res.end(message + '\n');
}

function mtmsXml(name, type, model, serial) {
	return `<${name} schemaVersion="V1_0"><MachineType>${esc(type)}</MachineType><Model>${esc(model)}</Model>`
		+ `<SerialNumber>${esc(serial)}</SerialNumber></${name}>`;
}

function systemMtms(s) {
	return mtmsXml('MachineTypeModelAndSerialNumber', s.type, s.model, s.serial);
}

function link(name, kind, uuid) {
	return `<${name} href="${BASE}${UOM}${kind}/${uuid}" rel="related"/>`;
}

function partitionXml(s, p, type) {
	return link('AssociatedManagedSystem', 'ManagedSystem', s.uuid)
		+ `<PartitionID>${esc(p.id)}</PartitionID><PartitionName>${esc(p.name)}</PartitionName>`
		+ `<PartitionState>${esc(p.state)}</PartitionState><PartitionType>${esc(type)}</PartitionType>`
		+ `<PartitionUUID>${esc(p.uuid)}</PartitionUUID>`;
}

/**
 * Every object of the data as { kind, uuid, system (the managed system's uuid for partitions),
 * xml (the elements inside the content object, after its Metadata) }.
 */
function objects(data) {
	const list = [];
	const c = data.console;
	list.push({ kind: 'ManagementConsole', uuid: c.uuid, xml:
		mtmsXml('MachineTypeModelAndSerialNumber', c.mtms.type, c.mtms.model, c.mtms.serial)
		+ `<ManagementConsoleName>${esc(c.name)}</ManagementConsoleName>`
		+ `<VersionInfo schemaVersion="V1_0"><Version>${esc(c.version)}</Version></VersionInfo>` });
	const byUuid = {};
	for (const s of data.systems) {
		byUuid[s.uuid] = s;
		list.push({ kind: 'ManagedSystem', uuid: s.uuid, xml:
			`<AssociatedSystemMemoryConfiguration schemaVersion="V1_0"><InstalledSystemMemory>${esc(s.memory)}</InstalledSystemMemory>`
			+ '</AssociatedSystemMemoryConfiguration>'
			+ systemMtms(s) + `<State>${esc(s.state)}</State><SystemName>${esc(s.name)}</SystemName>` });
		for (const v of s.vios) {
			list.push({ kind: 'VirtualIOServer', uuid: v.uuid, system: s.uuid, xml: partitionXml(s, v, 'Virtual IO Server') });
		}
		for (const p of s.lpars) {
			list.push({ kind: 'LogicalPartition', uuid: p.uuid, system: s.uuid, xml: partitionXml(s, p, p.type) });
		}
	}
	const clusters = {};
	for (const p of data.ssps || []) {
		list.push({ kind: 'SharedStoragePool', uuid: p.uuid, xml: link('AssociatedCluster', 'Cluster', p.clusterUuid)
			+ `<StoragePoolName>${esc(p.name)}</StoragePoolName>` });
		const cl = clusters[p.clusterUuid] || (clusters[p.clusterUuid] = { name: p.cluster, pools: [], nodes: [] });
		cl.pools.push(p.uuid);
		for (const n of p.nodes) {
			if (!cl.nodes.includes(n)) {
				cl.nodes.push(n);
			}
		}
	}
	for (const [uuid, cl] of Object.entries(clusters)) {
		const nodes = cl.nodes.filter(n => byUuid[n]).map(n => {
			const s = byUuid[n];
			const vios = s.vios[0];
			return '<Node schemaVersion="V1_0">' + (vios ? `<HostName>${esc(vios.name)}</HostName>` : '')
				+ mtmsXml('managedTypeModelSerial', s.type, s.model, s.serial)
				+ (vios ? `<VirtualIOServer href="${BASE}${UOM}ManagedSystem/${s.uuid}/VirtualIOServer/${vios.uuid}" rel="related"/>` : '')
				+ '</Node>';
		}).join('');
		list.push({ kind: 'Cluster', uuid: uuid, xml: `<ClusterName>${esc(cl.name)}</ClusterName>`
			+ cl.pools.map(p => link('ClusterSharedStoragePool', 'SharedStoragePool', p)).join('')
			+ `<Node schemaVersion="V1_0">${nodes}</Node>` });
	}
	return list;
}

/** One Atom entry; `top` makes it a document of its own. */
function entryXml(o, href, top) {
	const k = o.kind;
	return `<entry${top ? ` xmlns="${ATOM_NS}"` : ''}>\n<id>${o.uuid}</id>\n<title>${k}</title>\n<link rel="SELF" href="${href}"/>\n`
		+ `<content type="application/vnd.ibm.powervm.uom+xml; type=${k}">\n`
		+ `<${k}:${k} xmlns:${k}="${UOM_NS}" xmlns="${UOM_NS}" schemaVersion="V1_0">`
		+ `<Metadata><Atom><AtomID>${o.uuid}</AtomID></Atom></Metadata>${o.xml}</${k}:${k}>\n</content>\n</entry>\n`;
}

/** A feed of the objects, or 204 without a body when there is none. */
function sendFeed(res, base, list) {
	if (list.length === 0) {
		send(res, 204, '', ATOM_TYPE);
		return;
	}
	sendXml(res, 200, XML_DECL + `<feed xmlns="${ATOM_NS}">\n<link rel="SELF" href="${base}"/>\n`
		+ list.map(o => entryXml(o, base + '/' + o.uuid, false)).join('') + '</feed>\n');
}

const KINDS = ['ManagementConsole', 'ManagedSystem', 'LogicalPartition', 'VirtualIOServer', 'Cluster', 'SharedStoragePool'];
const CHILD_KINDS = ['LogicalPartition', 'VirtualIOServer'];

/**
 * /rest/api/uom/KIND[/UUID] and /rest/api/uom/ManagedSystem/UUID/CHILD[/UUID].
 */
function uom(res, pathname, data) {
	const seg = pathname.slice(UOM.length).split('/').filter(x => x);
	const all = objects(data);
	let list;
	let base;
	let rest;
	if (seg.length >= 3 && seg[0] === 'ManagedSystem' && CHILD_KINDS.includes(seg[2])) {
		if (!all.some(o => o.kind === 'ManagedSystem' && o.uuid === seg[1])) {
			return fail(res, 404, 'No managed system ' + seg[1]);
		}
		list = all.filter(o => o.kind === seg[2] && o.system === seg[1]);
		base = BASE + UOM + seg.slice(0, 3).join('/');
		rest = seg.slice(3);
	} else if (seg.length >= 1 && KINDS.includes(seg[0])) {
		list = all.filter(o => o.kind === seg[0]);
		base = BASE + UOM + seg[0];
		rest = seg.slice(1);
	} else {
		return fail(res, 404, 'Not found');
	}
	if (rest.length === 0) {
		return sendFeed(res, base, list);
	}
	const o = rest.length === 1 && list.find(x => x.uuid === rest[0]);
	if (!o) {
		return fail(res, 404, 'Not found');
	}
	sendXml(res, 200, XML_DECL + entryXml(o, base + '/' + o.uuid, true));
}

function tag(xml, name) {
	const m = new RegExp(`<(?:[\\w.-]+:)?${name}(?:\\s[^>]*)?>([^<]*)<`).exec(xml);
	return m ? m[1].trim() : null;
}

/**
 * PUT /rest/api/web/Logon (the program asks for GenerateX-API-SessionFile): a new session for a
 * user of the console, whose token goes into a file whose path is answered.
 */
function logon(res, body, data) {
	const user = tag(body, 'UserID');
	if (!user) {
		return fail(res, 400, 'LogonRequest without UserID');
	}
	if (!(data.console.users || []).includes(user)) {
		return fail(res, 401, 'Unknown user ' + user);
	}
	const token = crypto.randomBytes(48).toString('base64url');
	fs.mkdirSync(SESSION_DIR, { recursive: true, mode: 0o700 });
	const file = path.join(SESSION_DIR, user + '-' + crypto.randomBytes(8).toString('hex'));
	fs.writeFileSync(file, token, { mode: 0o600 });
	sessions.add(token);
	res.writeHead(200, { 'Content-Type': 'application/vnd.ibm.powervm.web+xml; type=LogonResponse' });
	res.end(XML_DECL + `<LogonResponse xmlns="${WEB_NS}" schemaVersion="V1_0">\n<Metadata><Atom/></Metadata>\n<X-API-SessionFile>${esc(file)}</X-API-SessionFile>\n</LogonResponse>\n`);
}

function handle(req, res, body) {
	const pathname = new URL(req.url, BASE).pathname;
	let data;
	try {
		data = JSON.parse(fs.readFileSync(DATA_FILE, 'utf8'));
	} catch (e) {
		return fail(res, 500, 'Cannot read ' + DATA_FILE + ': ' + e.message);
	}
	if (pathname === LOGON) {
		return req.method === 'PUT' ? logon(res, body, data) : fail(res, 405, 'Method not allowed');
	}
	if (!sessions.has(req.headers['x-api-session'])) {
		return fail(res, 401, 'No valid X-API-Session');
	}
	if (pathname.startsWith(PCM)) {
		if (!pcm(req, res, body, { data, sendXml, sendJson })) {
			fail(res, 404, 'Not found');
		}
		return;
	}
	if (pathname.startsWith(UOM)) {
		return req.method === 'GET' ? uom(res, pathname, data) : fail(res, 405, 'Method not allowed');
	}
	fail(res, 404, 'Not found');
}

function serve(req, res) {
	res.on('finish', () => console.log(`${new Date().toISOString()} ${req.method} ${req.url} ${res.statusCode}`));
	const chunks = [];
	req.on('data', c => chunks.push(c));
	req.on('end', () => {
		try {
			handle(req, res, Buffer.concat(chunks).toString('utf8'));
		} catch (e) {
			console.error(e);
			if (!res.headersSent) {
				fail(res, 500, e.message);
			} else {
				res.end();
			}
		}
	});
}

if (!process.env.STUB_CERT || !process.env.STUB_KEY) {
	console.error('STUB_CERT and STUB_KEY must name the PEM certificate and key');
	process.exit(1);
}
const tls = { cert: fs.readFileSync(process.env.STUB_CERT), key: fs.readFileSync(process.env.STUB_KEY) };
for (const host of ['127.0.0.1', '::1']) {
	const server = https.createServer(tls, serve);
	server.on('error', e => {
		console.error(`Cannot listen on [${host}]:${PORT}: ${e.message}`);
		if (host === '127.0.0.1') {
			process.exit(1);
		}
	});
	server.listen(PORT, host, () => console.log(`HMC REST API stand-in on https://[${host}]:${PORT}`));
}
