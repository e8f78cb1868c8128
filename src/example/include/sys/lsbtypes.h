typedef long lsb_off_t;
