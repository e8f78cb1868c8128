int local_fn(int value);
