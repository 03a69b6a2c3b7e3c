// Stands in for the PCM (performance and capacity monitoring) part of the HMC REST API,
// every path under /rest/api/pcm/ (server.js checks the session and delegates here):
//   GET  /rest/api/pcm/preferences                          PCM preferences of each managed system
//   GET  /rest/api/pcm/preferences/SSP                      PCM preferences of each shared storage pool
//   POST /rest/api/pcm/ManagedSystem/<uuid>/preferences     takes a ManagedSystemPcmPreference
//   GET  /rest/api/pcm/{ManagedSystem|SharedStoragePool}/<uuid>/{ProcessedMetrics|AggregatedMetrics}
//        ?[Type=Energy&]StartTS=...&EndTS=...                Atom feed of the window's metric documents
//   GET  the feed's links: a LogicalPartition sub-feed and JSON metric documents.
// Systems, partitions, VIOS and pools come from data/systems.json (field "pcm" of each system gives
// its initial preferences, kept in memory so that a posted change shows); the metric values come
// from data/pcm/metrics.json. Samples are taken every "frequency" seconds of the clock inside the
// requested window (StartTS excluded, EndTS included).
'use strict';

const fs = require('fs');
const path = require('path');

const METRICS = JSON.parse(fs.readFileSync(path.join(__dirname, 'data', 'pcm', 'metrics.json'), 'utf8'));
const PCM = '/rest/api/pcm';
const FLAGS = ['AggregationEnabled', 'EnergyMonitorEnabled', 'LongTermMonitorEnabled',
  'ShortTermMonitorEnabled', 'ComputeLTMEnabled'];

/** Current preferences by managed system uuid, seeded from systems.json on first use. */
const prefs = new Map();

function prefOf(sys) {
  if (!prefs.has(sys.uuid)) {
    const pcm = sys.pcm || {};
    prefs.set(sys.uuid, {
      AggregationEnabled: !!pcm.aggregation,
      EnergyMonitorEnabled: !!pcm.energy,
      LongTermMonitorEnabled: !!pcm.aggregation,
      ShortTermMonitorEnabled: false,
      ComputeLTMEnabled: false
    });
  }
  return prefs.get(sys.uuid);
}

const esc = (s) => String(s).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;').replace(/"/g, '&quot;');
const mtms = (sys) => `${sys.type}-${sys.model}*${sys.serial}`;
const udid = (uuid) => uuid.replace(/-/g, '');
const running = (parts) => (parts || []).filter((p) => p.state === 'running');

/** PCM time stamp, yyyy-MM-dd'T'HH:mm:ssZ in UTC, from epoch seconds. */
function pcmTime(sec) {
  return new Date(sec * 1000).toISOString().replace(/\.\d{3}Z$/, '+0000');
}

/** Epoch seconds from yyyy-MM-dd'T'HH:mm:ss followed by Z, +hhmm or +hh:mm; NaN when unreadable. */
function parseTime(text) {
  const m = /^(\d{4}-\d\d-\d\dT\d\d:\d\d:\d\d)(?:\.\d+)?(Z|[+-]\d\d:?\d\d)$/.exec(text || '');
  if (!m) return NaN;
  const zone = m[2] === 'Z' ? 'Z' : m[2].replace(/^([+-]\d\d):?(\d\d)$/, '$1:$2');
  return Math.floor(Date.parse(m[1] + zone) / 1000);
}

/** Query parameters without turning '+' into a space (the time stamps carry a '+' offset). */
function query(search) {
  const q = {};
  for (const part of search.replace(/^\?/, '').split('&')) {
    if (!part) continue;
    const i = part.indexOf('=');
    const key = decodeURIComponent(i < 0 ? part : part.slice(0, i));
    q[key] = i < 0 ? '' : decodeURIComponent(part.slice(i + 1));
  }
  return q;
}

/** Sample times (epoch seconds) of the window: multiples of freq in (start, end]. */
function sampleTimes(start, end, freq) {
  const times = [];
  for (let t = (Math.floor(start / freq) + 1) * freq; t <= end; t += freq) times.push(t);
  return times;
}

function feedXml(base, selfPath, id, entries) {
  return '<?xml version="1.0" encoding="UTF-8" standalone="yes"?>\n'
    + '<feed xmlns="http://www.w3.org/2005/Atom">\n'
    + `<id>${esc(id)}</id>\n<updated>${new Date().toISOString()}</updated>\n`
    + `<link rel="SELF" href="${esc(base + selfPath)}"/>\n`
    + entries.join('') + '</feed>\n';
}

function entryXml(id, title, term, href, type, content) {
  return `<entry>\n<id>${esc(id)}</id>\n<title>${esc(title)}</title>\n<updated>${new Date().toISOString()}</updated>\n`
    + (href ? `<link href="${esc(href)}" type="${type}"/>\n` : '')
    + (term ? `<category term="${esc(term)}"/>\n` : '')
    + (content ? `<content type="${type}">\n${content}</content>\n` : '')
    + '</entry>\n';
}

function metadataXml(uuid) {
  return `<Metadata>\n<Atom>\n<AtomID>${esc(uuid)}</AtomID>\n</Atom>\n</Metadata>\n`;
}

function msPreferenceXml(base, sys) {
  const p = prefOf(sys);
  return '<ManagedSystemPcmPreference schemaVersion="V1_0">\n' + metadataXml(sys.uuid)
    + `<SystemName>${esc(sys.name)}</SystemName>\n`
    + '<MachineTypeModelSerialNumber schemaVersion="V1_0">\n'
    + `<MachineType>${esc(sys.type)}</MachineType>\n<Model>${esc(sys.model)}</Model>\n`
    + `<SerialNumber>${esc(sys.serial)}</SerialNumber>\n</MachineTypeModelSerialNumber>\n`
    + '<EnergyMonitoringCapable>true</EnergyMonitoringCapable>\n'
    + FLAGS.map((f) => `<${f}>${p[f]}</${f}>\n`).join('')
    + `<AssociatedManagedSystem href="${esc(base)}/rest/api/uom/ManagedSystem/${esc(sys.uuid)}" rel="related"/>\n`
    + '</ManagedSystemPcmPreference>\n';
}

function sspPreferenceXml(data, ssp) {
  const nodes = (ssp.nodes || []).map((uuid) => data.systems.find((s) => s.uuid === uuid)).filter(Boolean);
  return '<ManagementConsoleSSPPreference schemaVersion="V1_0">\n' + metadataXml(ssp.uuid)
    + `<SSPName>${esc(ssp.name)}</SSPName>\n<SSPUDID>${udid(ssp.uuid)}</SSPUDID>\n`
    + `<ClusterName>${esc(ssp.cluster)}</ClusterName>\n<ClusterUDID>${udid(ssp.clusterUuid)}</ClusterUDID>\n`
    + `<AggregationEnabled>${!!ssp.aggregation}</AggregationEnabled>\n`
    + nodes.map((sys) => {
      const vios = (sys.vios || [])[0] || {};
      return '<ManagedNodeSSPPreferences schemaVersion="V1_0">\n' + metadataXml(vios.uuid || sys.uuid)
        + `<NodeMTMS>${esc(mtms(sys))}</NodeMTMS>\n<NodeCollectionStatus>Active</NodeCollectionStatus>\n`
        + `<NodeName>${esc(vios.name || sys.name)}</NodeName>\n<NodeId>${vios.id || 0}</NodeId>\n`
        + '</ManagedNodeSSPPreferences>\n';
    }).join('')
    + '</ManagementConsoleSSPPreference>\n';
}

function utilInfo(kind, freq, start, end, fields) {
  return Object.assign({
    metricType: kind === 'ProcessedMetrics' ? 'Processed' : 'Aggregated',
    frequency: freq,
    startTimeStamp: pcmTime(start),
    endTimeStamp: pcmTime(end),
    metricArrayOrder: ['AVG']
  }, fields);
}

function sampleInfo(t) {
  return { timeStamp: pcmTime(t), status: 0 };
}

/** The JSON metric document named by a feed link. */
function metricDocument(data, doc, sys, ssp, id, kind, start, end) {
  const freq = METRICS.frequency[kind];
  const times = sampleTimes(start, end, freq);
  if (doc === 'SharedStoragePool') {
    const nodes = (ssp.nodes || []).map((uuid) => data.systems.find((s) => s.uuid === uuid)).filter(Boolean);
    const M = METRICS.SharedStoragePool;
    return { sspUtil: {
      utilInfo: utilInfo(kind, freq, start, end, { name: ssp.name, uuid: ssp.uuid, poolId: udid(ssp.uuid),
        clusterName: ssp.cluster, clusterId: udid(ssp.clusterUuid), clusterUuid: ssp.clusterUuid }),
      utilSamples: times.map((t) => ({ sampleInfo: sampleInfo(t), poolUtil: Object.assign({}, M.pool, {
        nodeUtil: nodes.map((n) => {
          const vios = (n.vios || [])[0] || {};
          return Object.assign({ name: vios.name || n.name, id: vios.id || 0, mtms: mtms(n) }, M.node, { tierUtil: M.tiers });
        }) }) }))
    } };
  }
  const info = utilInfo(kind, freq, start, end, { name: sys.name, uuid: sys.uuid, mtms: mtms(sys) });
  let sample;
  if (doc === 'ManagedSystem') {
    sample = (t) => ({ sampleInfo: sampleInfo(t), serverUtil: METRICS.ManagedSystem.serverUtil,
      systemFirmwareUtil: METRICS.ManagedSystem.systemFirmwareUtil,
      viosUtil: running(sys.vios).map((v) => Object.assign({ id: v.id, uuid: v.uuid, name: v.name, state: v.state }, METRICS.VirtualIOServer)) });
  } else if (doc === 'LogicalPartition') {
    const lpar = sys.lpars.find((l) => l.uuid === id);
    sample = (t) => ({ sampleInfo: sampleInfo(t),
      lparsUtil: [Object.assign({ id: lpar.id, uuid: lpar.uuid, name: lpar.name, state: lpar.state }, METRICS.LogicalPartition)] });
  } else {
    sample = (t) => ({ sampleInfo: sampleInfo(t), energyUtil: METRICS.Energy });
  }
  return { systemUtil: { utilInfo: info, utilSamples: times.map(sample) } };
}

/** Whether the metrics asked for are collected: aggregation on, and energy monitoring for energy. */
function collected(sys, ssp, energy) {
  if (ssp) return !!ssp.aggregation;
  const p = prefOf(sys);
  return p.AggregationEnabled && (!energy || p.EnergyMonitorEnabled);
}

function noContent(res) {
  res.writeHead(204);
  res.end();
}

module.exports = function handle(req, res, body, ctx) {
  const url = new URL(req.url, 'https://localhost');
  const p = url.pathname.replace(/\/+$/, '');
  const base = 'https://' + (req.headers.host || 'localhost:13443');
  const data = ctx.data;
  const systems = data.systems || [];
  const ssps = data.ssps || [];
  const get = req.method === 'GET';
  let m;

  if (get && p === PCM + '/preferences') {
    const content = '<ManagementConsolePcmPreference schemaVersion="V1_0">\n' + metadataXml(data.console.uuid)
      + `<ManagementConsoleName>${esc(data.console.name)}</ManagementConsoleName>\n`
      + systems.map((s) => msPreferenceXml(base, s)).join('') + '</ManagementConsolePcmPreference>\n';
    ctx.sendXml(res, 200, feedXml(base, p, data.console.uuid, [entryXml(data.console.uuid,
      'ManagementConsolePcmPreference', null, null, 'application/xml', content)]), 'application/atom+xml');
    return true;
  }

  if (get && p === PCM + '/preferences/SSP') {
    const content = '<ManagementConsolePCMSSPPreference schemaVersion="V1_0">\n' + metadataXml(data.console.uuid)
      + ssps.map((s) => sspPreferenceXml(data, s)).join('') + '</ManagementConsolePCMSSPPreference>\n';
    ctx.sendXml(res, 200, feedXml(base, p, data.console.uuid, [entryXml(data.console.uuid,
      'ManagementConsolePCMSSPPreference', null, null, 'application/xml', content)]), 'application/atom+xml');
    return true;
  }

  if ((m = /^\/rest\/api\/pcm\/ManagedSystem\/([^/]+)\/preferences$/.exec(p)) && req.method === 'POST') {
    const sys = systems.find((s) => s.uuid === m[1]);
    if (!sys) {
      ctx.sendXml(res, 404, `<error>No managed system ${esc(m[1])}</error>\n`, 'application/xml');
      return true;
    }
    const xml = Buffer.isBuffer(body) ? body.toString('utf8') : String(body || '');
    const atom = /<(?:\w+:)?AtomID>\s*([^<\s]+)\s*</.exec(xml);
    if (!/<(?:\w+:)?ManagedSystemPcmPreference[\s>]/.test(xml) || (atom && atom[1] !== sys.uuid)) {
      ctx.sendXml(res, 400, '<error>Expected the ManagedSystemPcmPreference of this managed system</error>\n', 'application/xml');
      return true;
    }
    const pref = prefOf(sys);
    for (const f of FLAGS) {
      const v = new RegExp(`<(?:\\w+:)?${f}(?:\\s[^>]*)?>\\s*(true|false)\\s*<`).exec(xml);
      if (v) pref[f] = v[1] === 'true';
    }
    ctx.sendXml(res, 200, '<?xml version="1.0" encoding="UTF-8"?>\n' + msPreferenceXml(base, sys), 'application/xml');
    return true;
  }

  if (!get) return false;

  // Metrics feed of one managed system or pool for the window StartTS..EndTS.
  if ((m = /^\/rest\/api\/pcm\/(ManagedSystem|SharedStoragePool)\/([^/]+)\/(ProcessedMetrics|AggregatedMetrics)$/.exec(p))) {
    const [, resource, uuid, kind] = m;
    const sys = resource === 'ManagedSystem' ? systems.find((s) => s.uuid === uuid) : null;
    const ssp = resource === 'SharedStoragePool' ? ssps.find((s) => s.uuid === uuid) : null;
    if (!sys && !ssp) {
      ctx.sendXml(res, 404, `<error>No ${resource} ${esc(uuid)}</error>\n`, 'application/xml');
      return true;
    }
    const q = query(url.search);
    const start = parseTime(q.StartTS);
    const end = parseTime(q.EndTS);
    const energy = q.Type === 'Energy';
    if (Number.isNaN(start) || Number.isNaN(end) || (q.Type !== undefined && (!energy || ssp))) {
      ctx.sendXml(res, 400, '<error>Expected StartTS and EndTS as yyyy-MM-ddTHH:mm:ss+hhmm, and Type=Energy only for a ManagedSystem</error>\n', 'application/xml');
      return true;
    }
    if (!collected(sys, ssp, energy) || sampleTimes(start, end, METRICS.frequency[kind]).length === 0) {
      noContent(res);
      return true;
    }
    const dir = `${base}${PCM}/${resource}/${uuid}/${kind}/`;
    const win = `${start}_${end}`;
    const entries = [];
    if (ssp) {
      entries.push(entryXml(`${uuid}_${win}`, 'SharedStoragePool', 'SharedStoragePool', `${dir}SharedStoragePool_${uuid}_${win}.json`, 'application/json'));
    } else if (energy) {
      entries.push(entryXml(`${uuid}_${win}`, 'EnergyMetrics', 'Energy', `${dir}EnergyMetrics_${uuid}_${win}.json`, 'application/json'));
    } else {
      entries.push(entryXml(`${uuid}_${win}`, 'ManagedSystem', 'ManagedSystem', `${dir}ManagedSystem_${uuid}_${win}.json`, 'application/json'));
      if (running(sys.lpars).length > 0) {
        entries.push(entryXml(`LogicalPartition_${win}`, 'LogicalPartition', 'LogicalPartition', `${dir}LogicalPartition_${win}`, 'application/atom+xml'));
      }
    }
    ctx.sendXml(res, 200, feedXml(base, p + url.search, `${uuid}_${win}`, entries), 'application/atom+xml');
    return true;
  }

  // Sub-feed of a managed system's metrics feed: one entry per running partition.
  if ((m = /^\/rest\/api\/pcm\/ManagedSystem\/([^/]+)\/(ProcessedMetrics|AggregatedMetrics)\/LogicalPartition_(\d+)_(\d+)$/.exec(p))) {
    const [, uuid, kind, start, end] = m;
    const sys = systems.find((s) => s.uuid === uuid);
    if (!sys) {
      ctx.sendXml(res, 404, `<error>No ManagedSystem ${esc(uuid)}</error>\n`, 'application/xml');
      return true;
    }
    if (!collected(sys, null, false)) {
      noContent(res);
      return true;
    }
    const dir = `${base}${PCM}/ManagedSystem/${uuid}/${kind}/`;
    const entries = running(sys.lpars).map((l) => entryXml(`${l.uuid}_${start}_${end}`, 'LogicalPartition',
      'LogicalPartition', `${dir}LogicalPartition_${l.uuid}_${start}_${end}.json`, 'application/json'));
    ctx.sendXml(res, 200, feedXml(base, p, `LogicalPartition_${start}_${end}`, entries), 'application/atom+xml');
    return true;
  }

  // JSON metric document named by a feed link.
  if ((m = /^\/rest\/api\/pcm\/(ManagedSystem|SharedStoragePool)\/([^/]+)\/(ProcessedMetrics|AggregatedMetrics)\/(ManagedSystem|LogicalPartition|EnergyMetrics|SharedStoragePool)_([0-9A-Fa-f-]+)_(\d+)_(\d+)\.json$/.exec(p))) {
    const [, resource, uuid, kind, doc, id, start, end] = m;
    const sys = resource === 'ManagedSystem' ? systems.find((s) => s.uuid === uuid) : null;
    const ssp = resource === 'SharedStoragePool' ? ssps.find((s) => s.uuid === uuid) : null;
    const known = ssp ? doc === 'SharedStoragePool' && id === uuid
      : sys && (doc === 'LogicalPartition' ? running(sys.lpars).some((l) => l.uuid === id) : doc !== 'SharedStoragePool' && id === uuid);
    if (!known) {
      ctx.sendXml(res, 404, `<error>No metrics ${esc(doc)} ${esc(id)} under ${resource} ${esc(uuid)}</error>\n`, 'application/xml');
      return true;
    }
    if (!collected(sys, ssp, doc === 'EnergyMetrics')) {
      noContent(res);
      return true;
    }
    ctx.sendJson(res, 200, metricDocument(data, doc, sys, ssp, id, kind, Number(start), Number(end)));
    return true;
  }

  return false;
};
