// Placeholder for the widget engine's renderer bundle: the real JS bundle is not in this repository.
