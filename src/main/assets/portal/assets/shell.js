document.getElementById('app').textContent = 'Loading the portal';
