const tinyParse = require('tiny-parse');

function loadConfig(text) {
  return tinyParse.parse(text);
}

console.log(loadConfig('{ port: 8080 }'));
