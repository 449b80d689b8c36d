'use strict';
// Draws the require graph of a Node.js project as DOT: from the entry files, through the project's
// own files and the folders of the given packages, with absolute paths as node ids.
const fs = require('fs');
const path = require('path');
const { builtinModules, createRequire } = require('module');

const args = {};
for (let i = 2; i < process.argv.length; i += 2) {
  args[process.argv[i].replace(/^--/, '')] = process.argv[i + 1];
}
const readJson = (file) => (file ? JSON.parse(fs.readFileSync(file, 'utf8')) : []);
const pattern = /\brequire\s*\(\s*['"`]([^'"`]+)['"`]\s*\)|\bimport\s+(?:[^'";]*?\s+from\s+)?['"]([^'"]+)['"]/g;
const log = [];
const errors = [];

try {
  const projectPath = path.resolve(args.projectPath);
  const folders = readJson(args.packagesPath).map((descriptor) => path.resolve(descriptor.folder) + path.sep);
  const inProject = (file) => file.startsWith(projectPath + path.sep)
    && !path.relative(projectPath, file).split(path.sep).includes('node_modules');
  const queue = readJson(args.entriesPath).map((entry) => path.resolve(entry));
  const seen = new Set(queue);
  const edges = [];
  log.push(`entries: ${queue.length}, packages: ${folders.join(', ')}`);
  while (queue.length > 0) {
    const file = queue.shift();
    let source;
    try {
      source = fs.readFileSync(file, 'utf8');
    } catch (e) {
      errors.push(`unreadable ${file}: ${e.message}`);
      continue;
    }
    const resolver = createRequire(file);
    for (const match of source.matchAll(pattern)) {
      const specifier = match[1] || match[2];
      if (builtinModules.includes(specifier.replace(/^node:/, ''))) {
        continue;
      }
      let target;
      try {
        target = resolver.resolve(specifier);
      } catch (e) {
        errors.push(`unresolved ${specifier} from ${file}`);
        continue;
      }
      if (!inProject(target) && !folders.some((folder) => target.startsWith(folder))) {
        continue;
      }
      edges.push(`  ${JSON.stringify(file)} -> ${JSON.stringify(target)};`);
      if (!seen.has(target)) {
        seen.add(target);
        queue.push(target);
      }
    }
  }
  fs.writeFileSync(args.dotPath, `digraph {\n${edges.join('\n')}\n}\n`);
  log.push(`files: ${seen.size}, edges: ${edges.length}`);
} catch (e) {
  errors.push(`failed: ${e.stack}`);
  process.exitCode = 1;
}
fs.writeFileSync(args.logPath, `${log.join('\n')}\n`);
fs.writeFileSync(args.errorPath, `${errors.join('\n')}\n`);
