#include <lsbdemo.h>
#include <sys/lsbtypes.h>
#include "local.h"

int main(int argc, char **argv)
{
  demo_t demo;
  lsb_off_t offset = MAX(argc, 2);
  local_t value = local_fn(argc);
  demo.fd = demo_open(argv[0]);
  return undeclared + (int) offset + value;
}
