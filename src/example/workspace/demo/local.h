typedef int local_t;
int local_fn(int value);
