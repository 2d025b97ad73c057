// Funções globais do modelo: cada uma repassa a chamada para _ctxFunctions (Functions).

function p(value, style) {
    // um Date do JavaScript vira java.util.Date; estilo ausente chega como null
    if (value instanceof Date) {
        value = new java.util.Date(value.getTime());
    }
    return _ctxFunctions.p(value, style === undefined ? null : style);
}

function line(qtd) {
    return _ctxFunctions.line(qtd);
}

function padl(s, size, fill) {
    return _ctxFunctions.padl(s, size, fill);
}

function padr(s, size, fill) {
    return _ctxFunctions.padr(s, size, fill);
}

function padc(s, size, fill) {
    return _ctxFunctions.padc(s, size, fill);
}

function replicate(s, size) {
    return _ctxFunctions.replicate(s, size);
}

function xmlList(baseNode, xPathQuery) {
    return _ctxFunctions.xmlList(baseNode, xPathQuery);
}

function xmlText(baseNode, xPathQuery) {
    return _ctxFunctions.xmlText(baseNode, xPathQuery);
}

function xmlElem(baseNode, xPathQuery) {
    return _ctxFunctions.xmlElem(baseNode, xPathQuery);
}

function sqlOpen(sql) {
    return _ctxFunctions.sqlOpen(sql, _ectx);
}
