package com.rendador.log;

/**
 * The log messages of the licence code (util.License), kept out of the code as plain text. A
 * message is the constant's own name; the log reader looks the name up.
 */
public enum Cryptics {
    AA, AB, AC, AD, AF, AG, AM, AN, AQ, AR, AS, AV,
    AY, BA, BB, BG, BH, BM, BN, BW, BX, CA, CB, CC,
    CD, CE, CF, CH, CQ, CR, CY, CZ, DA, DB, DC, DD,
    DE, DF, DH, DI, DQ, EJ, ES, F, FC1, FC2, FC3, FC4,
    FC5, FC6, FC7, FC8, FC9, FC10, FC11, FC12, I, M, R, S,
    Y;

    public String getMsg() {
        return name();
    }
}
